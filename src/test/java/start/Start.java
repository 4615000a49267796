package start;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.app.admin.DeviceAdminReceiver;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
import android.os.PersistableBundle;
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
import java.util.ArrayList;
import java.util.Deque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.security.cert.X509Certificate;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.lannomex.android.bormdm.app.PrefManager;

import server.ManagementServer;
import server.ScepServer;
import server.TimeServer;

/**
 * The start: runs the app under Robolectric as Android would (the manifest's Application, then the
 * launcher activity), with the management-server stand-in on loopback, then carries out the steps
 * given on the command line. After each step it prints the screen's visible texts, saves a
 * screenshot into target/start/ and prints what the server stand-in received.
 *
 * Steps, separated by ";": type:ID=TEXT, click:ID (a view id name), back, idle (let background
 * work run), admin (the user accepts the device-admin prompt the app opened; Android grants the admin
 * the policies its device-admin XML declares, as it does in owner and provision:), server (points the
 * agent at the server stand-in, as an enrolled agent is), push:FILE (a JSON object of push data,
 * handed to the agent's push services as Firebase would; a folder: each of its files in name
 * order; "$TOKEN" in it stands for the password-reset token the device sent the server),
 * location:LAT,LON (the device's GPS gives that position; location:off, the user turns
 * location off), wait:MINUTES (time passes; the
 * alarms the app set go off when due, the screens it starts show), grant:PERMISSION (the user grants it),
 * companion:WHAT[=VALUE] (the separate messaging app's stand-in, see {@link MessagingApp}),
 * admin-message:TEXT (the administrator's console sends TEXT end-to-end encrypted for the device's
 * public key, as a text_message push, see {@link AdminConsole}),
 * connection:off|on (the server stand-in can no longer be reached, or again), provision:FILE
 * (Android's setup wizard provisions the device from a QR code's JSON: its admin becomes device
 * owner, the agent's ADMIN_POLICY_COMPLIANCE screen gets the admin extras bundle), boot (the
 * device restarts: a new process of the app, then BOOT_COMPLETED; prints the receivers and
 * alarms the app set), open:PACKAGE (the user opens another app, installed if it was not; it
 * comes first in the usage stats, as the app's own screens do when they show), day:N (the user
 * taps the Nth day, from 0, that can be picked in the calendar on the screen), owner (the agent's
 * device admin becomes device owner, as `dpm set-device-owner` makes it), install:PACKAGE (an app
 * is installed on the device with a uid of its own: Android announces PACKAGE_ADDED), tab:N (the user selects the action
 * bar's tab N, from 0), item:N (the user taps row N of the screen's list), use:PACKAGE,MINUTES (the
 * system records that the app was in the foreground that long today, in the daily, weekly, monthly
 * and yearly stats), device (prints what the device-policy manager holds: owner, camera, lock task
 * mode and its packages, password quality, max time to lock, the password set, hidden and suspended apps; whether the
 * keyguard is locked, the wipe and reboot requests, and whether the device vibrates), ntp:HOURS (the time
 * server's clock runs that many hours ahead of the device's), notification (the user taps the
 * newest notification), network (prints the Wi-Fi networks and suggestions, certificates, key
 * pairs and override APNs the device holds, the VoIP certificate files, and how many requests the
 * time server got), wifi:SSID/BSSID/LEVEL,... (the Wi-Fi networks the device's radio sees; a scan
 * the app starts reports them), beacon:ADDRESS/MAJOR/MINOR/RSSI (an iBeacon near the device;
 * Bluetooth LE scans report it), traffic:MOBILE_MB,WIFI_MB (the megabytes the device has received
 * over the mobile network and over Wi-Fi since boot, as its traffic counters give them),
 * app-traffic:PACKAGE,WIFI_MB,MOBILE_MB (the megabytes that app has received since boot over Wi-Fi and
 * over the mobile network, as the network stats service counts them by its uid, see
 * {@link NetworkStatsService}), sim:SERIAL
 * (the user puts a SIM card with that serial number into the device), call:NUMBER,MINUTES (the phone app
 * ends an outgoing call that long; Android writes it into the call log), sms:NUMBER,TEXT (the SMS app
 * sends a text; Android writes it into the SMS store), bluetooth:on|off (the user switches
 * Bluetooth; Android broadcasts ACTION_STATE_CHANGED), locktask:off (the system ends lock task mode). After each
 * step a new toast the app showed prints as "toast: TEXT". "$SERVER" in a step stands for the server stand-in's address. The stand-in
 * answers from the JSON files in src/test/resources/start/server/ ({"METHOD /path": answer, ...};
 * "$SCEP" in an answer stands for the SCEP stand-in's host, whose CA the device trusts) and serves
 * the files under src/test/resources/start/files/ at their paths. Step camera: the device's camera
 * app answers the app's ACTION_IMAGE_CAPTURE (a small JPEG into the EXTRA_OUTPUT uri, RESULT_OK
 * with that uri as the data).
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

        /** The device restarts: no alarm survives. */
        static void cancelEvery() {
            for (Alarms alarms : ALL) {
                alarms.cancelAll();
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

    /** Robolectric's device-policy manager (with the certificates, key pairs and override APNs a device owner sets), each instance holding the device's active admins, as the device does. */
    @Implements(DevicePolicyManager.class)
    public static class Admins extends shadows.ShadowOwnerDevicePolicyManager {
        static final List<Admins> ALL = new java.util.ArrayList<>();
        static final List<ComponentName> ACTIVE = new java.util.ArrayList<>();
        static int rebootRequests;

        public Admins() {
            ALL.add(this);
            ACTIVE.forEach(this::setActiveAdmin);
        }

        /** The admin becomes active and Android grants it the policies its device-admin XML declares (uses-policies). */
        static void activate(ComponentName admin) throws Exception {
            ACTIVE.add(admin);
            ALL.forEach(instance -> instance.setActiveAdmin(admin));
            Application app = RuntimeEnvironment.getApplication();
            DeviceAdminInfo declared = new DeviceAdminInfo(app, app.getPackageManager().queryBroadcastReceivers(
                    new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin), PackageManager.GET_META_DATA).get(0));
            for (int policy = 0; policy < Integer.SIZE; policy++) {
                if (declared.usesPolicy(policy)) {
                    Shadows.shadowOf(app.getSystemService(DevicePolicyManager.class)).grantPolicy(admin, policy);
                }
            }
        }

        /** A device owner's reboot request (Robolectric's manager does not take it). */
        @Implementation
        protected void reboot(ComponentName admin) {
            if (!admin.equals(getDeviceOwnerComponentOnAnyUser())) {
                throw new SecurityException(admin + " is not the device owner");
            }
            rebootRequests++;
        }

        /** Android 14's wipe of the whole device: the device owner's, if its admin declared wipe-data (Robolectric's manager does not take it). */
        @Implementation
        protected void wipeDevice(int flags) {
            ComponentName owner = getDeviceOwnerComponentOnAnyUser();
            if (owner == null || !hasGrantedPolicy(owner, DeviceAdminInfo.USES_POLICY_WIPE_DATA)) {
                throw new SecurityException("only a device owner that declared wipe-data may wipe the device");
            }
            wipeData(flags);
        }
    }

    private final ManagementServer server = new ManagementServer();
    private TimeServer timeServer;
    private String url;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int serviceStarts;
    private Activity activity;
    private ActivityController<? extends Activity> screen;
    /** The screens under the current one, which show again when it closes. */
    private final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
    private int shot;
    /** The last toast printed. */
    private android.widget.Toast lastToast;

    @Test
    public void run() throws Exception {
        org.robolectric.shadows.ShadowProcess.setPid(4242); // the app's process id, never 0 on a device
        NetworkStatsService.publish();
        ScepServer scep = new ScepServer();
        String scepHost = scep.start();
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(scep.trustingContext().getSocketFactory());
        File[] answerFiles = new File("src/test/resources/start/server").listFiles();
        answerFiles = answerFiles == null ? new File[0] : answerFiles;
        Arrays.sort(answerFiles);
        for (File file : answerFiles) {
            JSONObject answers = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> keys = answers.keys(); keys.hasNext(); ) {
                String key = keys.next();
                server.answer(key, answers.get(key).toString().replace("$SCEP", scepHost));
            }
        }
        java.nio.file.Path files = Paths.get("src/test/resources/start/files");
        if (Files.isDirectory(files)) {
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) Files.walk(files).filter(Files::isRegularFile)::iterator) {
                server.file("/" + files.relativize(file).toString().replace(File.separatorChar, '/'), Files.readAllBytes(file));
            }
        }
        url = server.start();
        timeServer = new TimeServer(System.currentTimeMillis());
        System.setProperty("bormdm.ntp.server", timeServer.address());
        // the device's contacts and media stores, which the app writes to
        Robolectric.buildContentProvider(com.lannomex.android.bormdm.app.services.ContactServiceTest.ContactsProvider.class)
                .create(android.provider.ContactsContract.AUTHORITY);
        Robolectric.buildContentProvider(devicefiles.DeviceFilesTaskTest.MediaProvider.class)
                .create(android.provider.MediaStore.AUTHORITY);
        // the VoIP app's call log, which the calls screen reads
        Robolectric.buildContentProvider(com.lannomex.android.bormdm.app.activities.VoipActivityTest.CallLogProvider.class)
                .create("com.csipsimple.db");
        // the device's call log and SMS store, which the phone and SMS apps write to
        Robolectric.buildContentProvider(com.lannomex.android.bormdm.app.policy.violation.ViolationManagerTest.DeviceStore.class)
                .create(android.provider.CallLog.AUTHORITY);
        Robolectric.buildContentProvider(com.lannomex.android.bormdm.app.policy.violation.ViolationManagerTest.DeviceStore.class)
                .create(android.provider.Telephony.Sms.CONTENT_URI.getAuthority());
        System.setProperty("bormdm.playstore.url", url); // the store's pages come from the stand-in too
        Application app = RuntimeEnvironment.getApplication();
        // the device's notification sound, a minute long
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(app,
                android.provider.Settings.System.DEFAULT_NOTIFICATION_URI), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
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
                push(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                        .replace("\"$TOKEN\"", JSONObject.quote(resetToken()))));
                settle(10);
            }
        } else if (step.equals("admin")) {
            admin();
        } else if (step.equals("camera")) {
            camera();
        } else if (step.equals("location:off")) {
            Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(false);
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
                // a screen the app starts shows at once
                for (long done = 0; done < next; done += 250) {
                    ShadowLooper.idleMainLooper(Math.min(250, next - done), TimeUnit.MILLISECONDS);
                    screens();
                }
                Alarms.fireDue();
                settle(2);
                screens();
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
        } else if (step.startsWith("traffic:")) {
            // the bytes the device's modem and Wi-Fi have received since boot (MOBILE_MB,WIFI_MB), as TrafficStats counts them
            String[] mb = arg.split(",");
            int mobile = Integer.parseInt(mb[0]) << 20;
            org.robolectric.shadows.ShadowTrafficStats.setMobileRxBytes(mobile);
            org.robolectric.shadows.ShadowTrafficStats.setTotalRxBytes(mobile + (Integer.parseInt(mb[1]) << 20));
        } else if (step.startsWith("app-traffic:")) {
            // the bytes that app (by its uid) has received since boot over Wi-Fi and over the mobile network (PACKAGE,WIFI_MB,MOBILE_MB)
            String[] p = arg.split(",");
            NetworkStatsService.count(RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(p[0], 0).uid,
                    Long.parseLong(p[1]) << 20, Long.parseLong(p[2]) << 20);
        } else if (step.startsWith("bluetooth:")) {
            // the user switches Bluetooth on or off: Android announces the adapter's new state
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            int previous = adapter.getState();
            Shadows.shadowOf(adapter).setEnabled(arg.equals("on"));
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, adapter.getState()).putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
            settle(10);
            System.out.println("bluetooth: " + (adapter.isEnabled() ? "on" : "off"));
        } else if (step.startsWith("call:")) {
            String[] numberAndMinutes = arg.split(",");
            com.lannomex.android.bormdm.app.policy.violation.ViolationManagerTest.DeviceStore.call(RuntimeEnvironment.getApplication(),
                    numberAndMinutes[0], Long.parseLong(numberAndMinutes[1]));
        } else if (step.startsWith("sms:")) {
            String[] numberAndText = arg.split(",", 2);
            com.lannomex.android.bormdm.app.policy.violation.ViolationManagerTest.DeviceStore.sms(RuntimeEnvironment.getApplication(),
                    numberAndText[0], numberAndText[1]);
        } else if (step.startsWith("sim:")) {
            // the user puts a SIM card with that serial number into the device
            Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.telephony.TelephonyManager.class)).setSimSerialNumber(arg);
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
        } else if (step.startsWith("provision:")) {
            provision(new JSONObject(new String(Files.readAllBytes(Paths.get(arg)), StandardCharsets.UTF_8).replace("$SERVER", url)));
        } else if (step.equals("locktask:off")) {
            // the system ends lock task mode (as when it removes the pinned task)
            Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.ActivityManager.class))
                    .setLockTaskModeState(android.app.ActivityManager.LOCK_TASK_MODE_NONE);
        } else if (step.startsWith("open:")) {
            open(arg);
        } else if (step.startsWith("day:")) {
            List<View> days = new ArrayList<>();
            selectableDays(activity.getWindow().getDecorView(), days);
            days.get(Integer.parseInt(arg)).performClick();
        } else if (step.equals("boot")) {
            boot();
        } else if (step.startsWith("use:")) {
            String[] pkgAndMinutes = arg.split(",");
            long now = System.currentTimeMillis();
            // the system keeps it in each interval's bucket: today's, this week's, month's and year's
            for (int interval : new int[] {android.app.usage.UsageStatsManager.INTERVAL_DAILY, android.app.usage.UsageStatsManager.INTERVAL_WEEKLY,
                    android.app.usage.UsageStatsManager.INTERVAL_MONTHLY, android.app.usage.UsageStatsManager.INTERVAL_YEARLY}) {
                Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.usage.UsageStatsManager.class))
                        .addUsageStats(interval, org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                                .setPackageName(pkgAndMinutes[0]).setFirstTimeStamp(now - TimeUnit.DAYS.toMillis(1))
                                .setLastTimeStamp(now).setLastTimeUsed(now)
                                .setTotalTimeInForeground(TimeUnit.MINUTES.toMillis(Long.parseLong(pkgAndMinutes[1]))).build());
            }
        } else if (step.equals("device")) {
            Application app = RuntimeEnvironment.getApplication();
            DevicePolicyManager dpm = com.lannomex.android.bormdm.app.Util.getDevicePolicyManagerInstance(app, com.lannomex.android.bormdm.app.Util.InstanceType.CHILD);
            ComponentName owner = dpm.getDeviceOwnerComponentOnAnyUser();
            System.out.println("device owner: " + owner + ", camera disabled: " + dpm.getCameraDisabled(null) + ", lock task mode: "
                    + app.getSystemService(android.app.ActivityManager.class).getLockTaskModeState());
            System.out.println("lock task packages: " + (owner == null ? "none" : Arrays.toString(dpm.getLockTaskPackages(owner))));
            ComponentName admin = Admins.ACTIVE.isEmpty() ? null : Admins.ACTIVE.get(0);
            System.out.println("password quality: 0x" + (admin == null ? "0" : Integer.toHexString(dpm.getPasswordQuality(admin)))
                    + ", max time to lock: " + (admin == null ? 0 : dpm.getMaximumTimeToLock(admin)) + " ms, keyguard locked: "
                    + app.getSystemService(android.app.KeyguardManager.class).isKeyguardLocked() + ", password reset to: "
                    + Shadows.shadowOf(dpm).getLastSetPassword() + ", wipe requested: "
                    + Shadows.shadowOf(dpm).getWipeCalledTimes() + " times, reboot requested: " + Admins.rebootRequests
                    + " times, power manager reboots: " + Shadows.shadowOf(app.getSystemService(android.os.PowerManager.class)).getRebootReasons()
                    + ", vibrating: " + Shadows.shadowOf(app.getSystemService(android.os.Vibrator.class)).isVibrating());
            for (android.content.pm.PackageInfo p : app.getPackageManager().getInstalledPackages(android.content.pm.PackageManager.MATCH_UNINSTALLED_PACKAGES
                    | android.content.pm.PackageManager.MATCH_DISABLED_COMPONENTS)) {
                boolean suspended;
                try {
                    suspended = owner != null && dpm.isPackageSuspended(owner, p.packageName);
                } catch (Exception hidden) {
                    suspended = false;
                }
                System.out.println("app " + p.packageName + ": hidden " + (owner != null && dpm.isApplicationHidden(owner, p.packageName))
                        + ", suspended " + suspended);
            }
        } else if (step.startsWith("grant:")) {
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(arg);
        } else if (step.startsWith("connection:")) {
            server.down(arg.equals("off"));
        } else if (step.startsWith("admin-message:")) {
            push(AdminConsole.textMessage(server.received(), arg));
        } else if (step.startsWith("companion:")) {
            MessagingApp.step(arg);
        } else if (step.equals("owner")) {
            Application app = RuntimeEnvironment.getApplication();
            ActivityInfo receiver = app.getPackageManager().queryBroadcastReceivers(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
                    .setPackage(app.getPackageName()), 0).get(0).activityInfo;
            ComponentName admin = new ComponentName(receiver.packageName, receiver.name);
            Admins.activate(admin);
            Shadows.shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        } else if (step.startsWith("install:")) {
            Application app = RuntimeEnvironment.getApplication();
            installWithLauncher(arg);
            // Android hands PACKAGE_ADDED to the receivers the manifest declares for it
            Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:" + arg)).setPackage(app.getPackageName());
            for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(added, 0)) {
                ((android.content.BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                        .onReceive(app, added);
            }
        } else if (step.startsWith("tab:")) {
            activity.getActionBar().setSelectedNavigationItem(Integer.parseInt(arg));
        } else if (step.startsWith("item:")) {
            android.widget.ListView list = (android.widget.ListView) find(activity.getWindow().getDecorView(), android.widget.ListView.class);
            int row = Integer.parseInt(arg);
            list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        } else if (step.startsWith("ntp:")) {
            // the time server's clock runs that many hours ahead of the device's (behind if negative)
            timeServer.stop();
            timeServer = new TimeServer(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(Long.parseLong(arg)));
            System.setProperty("bormdm.ntp.server", timeServer.address());
        } else if (step.equals("notification")) {
            // the user taps the newest notification the app shows
            List<android.app.Notification> shown = Shadows.shadowOf(RuntimeEnvironment.getApplication()
                    .getSystemService(android.app.NotificationManager.class)).getAllNotifications();
            android.app.Notification newest = shown.get(shown.size() - 1);
            System.out.println("notification tapped: " + newest.extras.getCharSequence(android.app.Notification.EXTRA_TITLE));
            newest.contentIntent.send();
        } else if (step.equals("network")) {
            WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
            wifi.getConfiguredNetworks().forEach(c -> System.out.println("wifi network: " + c.SSID + " keys " + c.allowedKeyManagement
                    + (c.enterpriseConfig.getClientCertificate() == null ? "" : " client " + c.enterpriseConfig.getClientCertificate().getSubjectX500Principal()
                    + " issued by " + c.enterpriseConfig.getClientCertificate().getIssuerX500Principal())));
            wifi.getNetworkSuggestions().forEach(n -> System.out.println("wifi suggestion: " + n.getSsid() + (n.getPassphrase() == null ? " open" : " WPA2 passphrase")));
            Admins.caCerts.forEach(c -> System.out.println("CA certificate: " + c.length() + " chars"));
            Admins.keyPairs.forEach((alias, c) -> System.out.println("key pair: " + alias + " " + ((X509Certificate) c).getSubjectX500Principal()
                    + " issued by " + ((X509Certificate) c).getIssuerX500Principal()));
            Admins.apns.forEach((id, apn) -> System.out.println("override APN " + id + ": " + apn.getEntryName() + " " + apn.getApnName()
                    + " enabled " + Admins.apnsEnabled));
            File[] voipFiles = new File(android.os.Environment.getExternalStorageDirectory(), "fs").listFiles();
            System.out.println("VoIP certificate files: " + (voipFiles == null ? "none" : Arrays.toString(Arrays.stream(voipFiles).map(File::getName).sorted().toArray())));
            System.out.println("time server (NTP) requests: " + timeServer.requests());
        } else if (!step.equals("idle")) {
            throw new IllegalArgumentException("unknown step: " + step);
        }
        settle(step.equals("idle") ? 40 : 10);
        screens();
    }

    /** The screens as the app left them. */
    private void screens() throws Exception {
        // A screen that finished (by back, or by the app) uncovers the one below, handing it its
        // result if that one started it for a result.
        while (activity.isFinishing() && !below.isEmpty()) {
            Activity done = activity;
            screen.pause().stop().destroy();
            screen = below.pop().restart();
            activity = screen.get();
            ShadowActivity.IntentForResult asked = Shadows.shadowOf(activity).peekNextStartedActivityForResult();
            if (asked != null && asked.intent.getComponent() != null
                    && asked.intent.getComponent().getClassName().equals(done.getClass().getName())) {
                Shadows.shadowOf(activity).getNextStartedActivityForResult();
                Shadows.shadowOf(activity).receiveResult(asked.intent, Shadows.shadowOf(done).getResultCode(),
                        Shadows.shadowOf(done).getResultIntent());
            }
            screen.resume();
        }
        runStartedServices();
        // Every screen the app started, in order: the last one is on top.
        Intent next;
        while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                System.out.println("another app's screen opens: " + next.getAction() + " " + next.getComponent().flattenToShortString() + " " + next.getExtras());
            } else if (next.getComponent() != null) {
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
    private void admin() throws Exception {
        ShadowActivity.IntentForResult prompt = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        if (prompt == null || !DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(prompt.intent.getAction())) {
            throw new IllegalStateException("no device-admin prompt open on " + activity.getClass().getName());
        }
        ComponentName admin = prompt.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        Admins.activate(admin);
        Shadows.shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);
    }

    /**
     * The device's camera app answers the app's ACTION_IMAGE_CAPTURE: it takes a photo (a small
     * JPEG), writes it to the EXTRA_OUTPUT uri and hands RESULT_OK back with that uri as the data.
     */
    private void camera() throws Exception {
        ShadowActivity.IntentForResult capture = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        if (capture == null || !android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.intent.getAction())) {
            throw new IllegalStateException("no camera opened on " + activity.getClass().getName());
        }
        android.net.Uri output = capture.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(android.graphics.Color.rgb(40, 120, 200));
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        try (java.io.OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath())
                : activity.getContentResolver().openOutputStream(output)) {
            jpeg.writeTo(out);
        }
        System.out.println("camera: a " + jpeg.size() + "-byte JPEG into " + output);
        Shadows.shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().setData(output));
    }

    /**
     * Android's setup wizard provisions the device from a QR code (or a zero-touch configuration)
     * holding these provisioning extras: the named admin becomes device owner, and the screen the
     * agent registers for ADMIN_POLICY_COMPLIANCE opens with the admin extras bundle.
     */
    private void provision(JSONObject qrCode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = ComponentName.unflattenFromString(
                qrCode.getString(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
        JSONObject json = qrCode.optJSONObject(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        PersistableBundle extras = new PersistableBundle();
        for (Iterator<String> keys = json == null ? new ArrayList<String>().iterator() : json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            extras.putString(key, json.get(key).toString());
        }
        Admins.activate(admin);
        Shadows.shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        Intent compliance = new Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE).setPackage(admin.getPackageName())
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
        ResolveInfo found = app.getPackageManager().resolveActivity(compliance, 0);
        launch(compliance.setClassName(admin.getPackageName(), found.activityInfo.name));
    }

    /**
     * The device restarts: the app's process ends (its alarms, the receivers it registered, its
     * services and Util's once-per-process flag go with it), Android starts the process anew (the
     * Application's onCreate) and sends BOOT_COMPLETED to the app. Prints the receivers the app
     * registered and the alarms it set.
     */
    private void boot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        java.util.Set<String> inManifest = new java.util.HashSet<>();
        for (android.content.pm.ActivityInfo receiver : app.getPackageManager().getPackageInfo(
                app.getPackageName(), android.content.pm.PackageManager.GET_RECEIVERS).receivers) {
            inManifest.add(receiver.name);
        }
        for (org.robolectric.shadows.ShadowApplication.Wrapper registered : Shadows.shadowOf(app).getRegisteredReceivers()) {
            if (!inManifest.contains(registered.broadcastReceiver.getClass().getName())) {
                app.unregisterReceiver(registered.broadcastReceiver);
            }
        }
        Alarms.cancelEvery();
        services.clear();
        java.lang.reflect.Field once = Class.forName("com.lannomex.android.bormdm.app.Util").getDeclaredField("availabilityCheckerSet");
        once.setAccessible(true);
        once.set(null, false);
        app.onCreate();
        settle(10);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        settle(10);
        for (org.robolectric.shadows.ShadowApplication.Wrapper registered : Shadows.shadowOf(app).getRegisteredReceivers()) {
            if (!inManifest.contains(registered.broadcastReceiver.getClass().getName())) {
                System.out.println("boot: receiver registered: " + registered.broadcastReceiver.getClass().getName()
                        + " " + (registered.intentFilter.countActions() > 0 ? registered.intentFilter.getAction(0) : ""));
            }
        }
        for (Alarms alarms : Alarms.ALL) {
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                Intent fired = alarm.operation == null ? null : Shadows.shadowOf(alarm.operation).getSavedIntent();
                System.out.println("boot: alarm set: " + (fired == null ? "listener" : fired.getComponent() != null
                        ? fired.getComponent().getClassName() : fired.getAction()) + " in " + Alarms.untilDue(alarm) / 1000
                        + " s" + (alarm.interval > 0 ? ", every " + alarm.interval / 1000 + " s" : ""));
            }
        }
    }

    /** The password-reset token the device sent the server stand-in last ("" if none). */
    private String resetToken() throws Exception {
        String token = "";
        for (ManagementServer.Received r : server.received()) {
            if (r.path.endsWith("/resetPasswordToken")) {
                token = new JSONObject(r.body).getString("token");
            }
        }
        return token;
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
        inForeground(activity.getPackageName());
    }

    /** The days of a calendar on the screen that can be picked, in order. */
    private static void selectableDays(View view, List<View> found) {
        if (view instanceof com.squareup.timessquare.CalendarCellView) {
            if (((com.squareup.timessquare.CalendarCellView) view).isSelectable() && view.getVisibility() == View.VISIBLE) {
                found.add(view);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                selectableDays(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Android's usage stats: the app is in the foreground from now. */
    private static void inForeground(String packageName) {
        long now = System.currentTimeMillis();
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.usage.UsageStatsManager.class))
                .addUsageStats(android.app.usage.UsageStatsManager.INTERVAL_DAILY,
                        org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                                .setFirstTimeStamp(now).setLastTimeStamp(now).setLastTimeUsed(now).build());
    }

    /** The user opens another app from the launcher (installed on the device if it was not). */
    private static void open(String packageName) {
        if (RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName) == null) {
            installWithLauncher(packageName);
        }
        inForeground(packageName);
    }

    /** Installs an app with a launcher activity on the device. */
    private static void installWithLauncher(String packageName) {
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = packageName;
        info.applicationInfo.uid = android.os.Process.myUid() + pm.getInstalledPackages(0).size(); // a uid of its own
        Shadows.shadowOf(pm).installPackage(info);
        ResolveInfo launcherEntry = new ResolveInfo();
        launcherEntry.activityInfo = new ActivityInfo();
        launcherEntry.activityInfo.packageName = packageName;
        launcherEntry.activityInfo.name = packageName + ".Main";
        launcherEntry.activityInfo.applicationInfo = info.applicationInfo;
        Shadows.shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcherEntry);
    }

    /** The first shown view of the given kind under root, depth first. */
    private static View find(View root, Class<?> kind) {
        if (root.getVisibility() == View.VISIBLE && kind.isInstance(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), kind);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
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
