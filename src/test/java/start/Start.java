package start;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Implementation;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.lannomex.android.bormdm.app.PrefManager;

import server.ManagementServer;
import server.TimeServer;

/**
 * The start: runs the app under Robolectric as Android would (the manifest's Application, then the
 * launcher activity), with the management-server stand-in on loopback, then carries out the steps
 * given on the command line. After each step it prints the screen's visible texts, saves a
 * screenshot into target/start/ and prints what the server stand-in received.
 *
 * Steps, separated by ";": type:ID=TEXT, click:ID (a view id name), back, idle (let background
 * work run), admin (the user accepts the device-admin prompt the app opened), server (points the
 * agent at the server stand-in, as an enrolled agent is), push:FILE (a JSON object of push data,
 * handed to the agent's push services as Firebase would; a folder: each of its files in name
 * order), location:LAT,LON (the device's GPS gives that position), wait:MINUTES (time passes; the
 * alarms the app set go off when due), grant:PERMISSION (the user grants it), wifi:SSID/BSSID/LEVEL,...
 * (the Wi-Fi networks the device's radio sees; a scan the app starts reports them),
 * beacon:ADDRESS/MAJOR/MINOR/RSSI (an iBeacon near the device; Bluetooth LE scans report it). "$SERVER" in a
 * step stands for the server stand-in's address. The stand-in answers from the JSON files in
 * src/test/resources/start/server/ ({"METHOD /path": answer, ...}).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Start.Alarms.class, Start.Admins.class})
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.steps", String.join(";", args));
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric's alarm manager, each instance kept, so the start can let their alarms go off. */
    @Implements(AlarmManager.class)
    public static class Alarms extends ShadowAlarmManager {
        static final List<Alarms> ALL = new java.util.ArrayList<>();

        public Alarms() {
            ALL.add(this);
        }

        /** Sends each alarm whose time has come, on the clock its type names. */
        static void fireDue() {
            for (Alarms alarms : new java.util.ArrayList<>(ALL)) {
                for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    if (untilDue(alarm) <= 0) {
                        alarms.fireAlarm(alarm);
                    }
                }
            }
        }

        /** The time until the next alarm is due, in milliseconds. */
        static long untilNext() {
            long next = Long.MAX_VALUE;
            for (Alarms alarms : new java.util.ArrayList<>(ALL)) {
                for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    next = Math.min(next, untilDue(alarm));
                }
            }
            return next;
        }

        private static long untilDue(ScheduledAlarm alarm) {
            boolean elapsed = alarm.type == AlarmManager.ELAPSED_REALTIME
                    || alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP;
            return alarm.triggerAtTime - (elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis());
        }
    }

    /** Robolectric's device-policy manager, with the device's active admins shared by every instance. */
    @Implements(DevicePolicyManager.class)
    public static class Admins extends ShadowDevicePolicyManager {
        static final java.util.Set<ComponentName> ACTIVE = new java.util.HashSet<>();

        @Implementation
        @Override
        protected boolean isAdminActive(ComponentName admin) {
            return ACTIVE.contains(admin) || super.isAdminActive(admin);
        }
    }

    private final ManagementServer server = new ManagementServer();
    private String url;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int serviceStarts;
    private Activity activity;
    private ActivityController<? extends Activity> screen;
    /** The screens under the current one, which show again when it closes. */
    private final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
    private int shot;

    @Test
    public void run() throws Exception {
        File[] answerFiles = new File("src/test/resources/start/server").listFiles();
        for (File file : answerFiles == null ? new File[0] : answerFiles) {
            JSONObject answers = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> keys = answers.keys(); keys.hasNext(); ) {
                String key = keys.next();
                server.answer(key, answers.get(key).toString());
            }
        }
        url = server.start();
        TimeServer timeServer = new TimeServer(System.currentTimeMillis());
        System.setProperty("bormdm.ntp.server", timeServer.address());
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName() + ", server stand-in: " + url);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        if (found.isEmpty()) {
            System.out.println("no launcher activity in the manifest");
        } else {
            launch(launcher.setClassName(app, found.get(0).activityInfo.name));
        }
        show("start");
        String steps = System.getProperty("start.steps", "");
        for (String step : steps.split(";")) {
            if (!step.isEmpty()) {
                step(step);
                show(step);
            }
        }
        server.stop();
    }

    private void step(String step) throws Exception {
        step = step.replace("$SERVER", url);
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        if (step.startsWith("type:")) {
            String[] idAndText = arg.split("=", 2);
            ((TextView) view(idAndText[0])).setText(idAndText[1]);
        } else if (step.startsWith("click:")) {
            view(arg).performClick();
        } else if (step.equals("back")) {
            activity.onBackPressed();
        } else if (step.equals("server")) {
            new PrefManager(RuntimeEnvironment.getApplication()).setServerUrl(url);
        } else if (step.startsWith("push:")) {
            File[] files = new File(arg).isDirectory() ? new File(arg).listFiles() : new File[] {new File(arg)};
            Arrays.sort(files);
            for (File file : files) {
                push(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
                settle(10);
            }
        } else if (step.equals("admin")) {
            admin();
        } else if (step.startsWith("location:")) {
            String[] latLon = arg.split(",");
            ShadowLocationManager gps = Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
            gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(latLon[0]));
            fix.setLongitude(Double.parseDouble(latLon[1]));
            fix.setAccuracy(5f);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            gps.simulateLocation(fix);
        } else if (step.startsWith("wait:")) {
            // the clock goes on from alarm to alarm, each one due sent as it comes
            for (long left = TimeUnit.MINUTES.toMillis(Long.parseLong(arg)), next; left > 0; left -= next) {
                next = Math.min(left, Math.max(1000, Alarms.untilNext()));
                ShadowLooper.idleMainLooper(next, TimeUnit.MILLISECONDS);
                Alarms.fireDue();
                settle(2);
                runStartedServices();
            }
        } else if (step.startsWith("wifi:")) {
            // the networks the device's Wi-Fi radio sees (SSID/BSSID/LEVEL,...): a scan the app starts reports them
            WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
            wifi.setWifiEnabled(true);
            List<ScanResult> seen = new java.util.ArrayList<>();
            for (String network : arg.split(",")) {
                String[] p = network.split("/");
                seen.add(ShadowScanResult.newInstance(p[0], p[1], "[WPA2-PSK-CCMP][ESS]", Integer.parseInt(p[2]), 2412));
            }
            Shadows.shadowOf(wifi).setScanResults(seen);
        } else if (step.startsWith("beacon:")) {
            // an iBeacon near the device (ADDRESS/MAJOR/MINOR/RSSI, UUID 10111213-1415-1617-1819-1a1b1c1d1e1f):
            // the Bluetooth LE radio reports its advertisement to every scan the app starts
            String[] b = arg.split("/");
            byte[] adv = new byte[27];
            adv[0] = 26;
            adv[1] = (byte) 0xFF;
            adv[2] = 0x4C;
            adv[4] = 0x02;
            adv[5] = 0x15;
            for (int i = 0; i < 16; i++) {
                adv[6 + i] = (byte) (0x10 + i);
            }
            adv[23] = (byte) Integer.parseInt(b[1]);
            adv[25] = (byte) Integer.parseInt(b[2]);
            adv[26] = (byte) -59;
            BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
            Shadows.shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new android.bluetooth.le.ScanResult(
                    adapter.getRemoteDevice(b[0]), ScanRecord.parseFromBytes(adv), Integer.parseInt(b[3]), SystemClock.elapsedRealtimeNanos()));
        } else if (step.startsWith("grant:")) {
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(arg);
        } else if (!step.equals("idle")) {
            throw new IllegalArgumentException("unknown step: " + step);
        }
        settle(step.equals("idle") ? 40 : 10);
        // A screen that finished (by back, or by the app) uncovers the one below.
        while (activity.isFinishing() && !below.isEmpty()) {
            screen.pause().stop().destroy();
            screen = below.pop().restart().resume();
            activity = screen.get();
        }
        runStartedServices();
        // Every screen the app started, in order: the last one is on top.
        Intent next;
        while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                launch(next);
            }
        }
    }

    /** Services the app started run, as Android would start them. */
    private void runStartedServices() throws Exception {
        Intent service;
        while ((service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getComponent() != null) {
                String name = service.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), service).create());
                }
                services.get(name).withIntent(service).startCommand(0, ++serviceStarts);
                settle(10);
            }
        }
    }

    /**
     * The user accepts the device-admin prompt the app opened (ACTION_ADD_DEVICE_ADMIN): Android
     * makes the named receiver an active admin and hands RESULT_OK back to the app.
     */
    private void admin() {
        ShadowActivity.IntentForResult prompt = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        if (prompt == null || !DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(prompt.intent.getAction())) {
            throw new IllegalStateException("no device-admin prompt open on " + activity.getClass().getName());
        }
        ComponentName admin = prompt.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        Shadows.shadowOf(activity.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        Admins.ACTIVE.add(admin);
        Shadows.shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);
    }

    /** Hands the push data to every service of the app that takes Firebase messages. */
    private static void push(JSONObject json) throws Exception {
        Map<String, String> data = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, json.get(key).toString());
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent event = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(event, 0)) {
            FirebaseMessagingService.deliver(app,
                    Class.forName(info.serviceInfo.name).asSubclass(FirebaseMessagingService.class), data);
        }
    }

    /** Runs the main looper while background threads work (the looper is in paused mode). */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (screen != null) {
            screen.pause().stop();
            if (activity.isFinishing()) {
                screen.destroy();
            } else {
                below.push(screen);
            }
        }
        screen = Robolectric.buildActivity(type, intent).setup();
        activity = screen.get();
    }

    private View view(String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = activity.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + activity.getClass().getName());
        }
        return view;
    }

    private void show(String step) throws Exception {
        System.out.println("== " + step);
        for (ManagementServer.Received r : server.takeNew()) {
            String text = r.toString();
            System.out.println("server received: " + (text.length() > 400 ? text.substring(0, 400) + "..." : text));
        }
        if (activity == null) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("screen: " + activity.getClass().getName());
        printTexts(root);
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/start");
            dir.mkdirs();
            File file = new File(dir, "step-" + (shot++) + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
