package app.policy2;

import static org.junit.Assert.*;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.policy.Policy;
import com.lannomex.android.bormdm.app.services.AlwaysRunningService;

import app.devicestate.LogWriter;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import server.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class PolicyManagerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ManagementServer server = new ManagementServer();
    private ComponentName admin;
    private DevicePolicyManager dpm;

    @Before
    public void setUp() throws Exception {
        admin = MdmDeviceAdmin.getComponentName(ctx);
        dpm = deviceOwner(ctx);
        new PrefManager(ctx).setServerUrl(server.start());
        // the application's start locks the device (AdminTimestampStore.handleEnrollmentState)
        new PrefManager(ctx).setLockedOutDevice(false);
        new PolicyManager(ctx).clearPolicies();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Makes the agent device owner on every instance it may hold (Util keeps the first in a static). */
    public static DevicePolicyManager deviceOwner(Context ctx) {
        DevicePolicyManager held = Util.getDevicePolicyManagerInstance(ctx, Util.InstanceType.CHILD);
        for (DevicePolicyManager dpm : new DevicePolicyManager[]{ctx.getSystemService(DevicePolicyManager.class), held}) {
            Shadows.shadowOf(dpm).setActiveAdmin(MdmDeviceAdmin.getComponentName(ctx));
            Shadows.shadowOf(dpm).setDeviceOwner(MdmDeviceAdmin.getComponentName(ctx));
        }
        return held;
    }

    public static void installApp(Context ctx, String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.name = pkg;
        Shadows.shadowOf(ctx.getPackageManager()).installPackage(info);
        Intent main = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = info.applicationInfo;
        Shadows.shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(main, ri);
    }

    /** Each test is a new process on a device: drop the clients kept per user from an earlier test's application. */
    public static void newProcess() throws Exception {
        testing.ProcessCaches.reset();
    }

    public static JSONObject policy(String id, String restrictions) throws Exception {
        return new JSONObject("{\"_id\":\"" + id + "\",\"name\":\"P " + id + "\",\"criteria\":[],\"restrictions\":" + restrictions + "}");
    }

    /** Job 1: a held policy is fetched again from the server, stored and applied. */
    @Test
    public void policyFromServerIsStoredAndApplied() throws Exception {
        server.answer("GET /policies/p1", policy("p1", "[{\"feature\":\"camera\",\"booleanValue\":false},"
                + "{\"feature\":\"install_blacklists\",\"arrayValue\":[\"com.bad.app\"]},"
                + "{\"feature\":\"blacklisted_apps\",\"arrayValue\":[\"com\\\\.game\\\\..*\"]},"
                + "{\"feature\":\"samsung_kiosk_mode\",\"stringValue\":\"{\\\"_id\\\":\\\"k1\\\",\\\"allowedApps\\\":[\\\"com.kiosk.app\\\"]}\"}]").toString());
        installApp(ctx, "com.game.one");
        PolicyManager pm = new PolicyManager(ctx);
        pm.addPolicy(new Policy(policy("p1", "[]"), "profile", 1));
        assertFalse(dpm.getCameraDisabled(admin));

        pm.refreshPolicies(false);

        assertTrue(dpm.getCameraDisabled(admin));
        PrefManager prefs = new PrefManager(ctx);
        assertTrue(prefs.getAppBlacklist("install").contains("com.bad.app"));
        assertFalse(DeviceManagerFactory.getInstance().getAppManager(ctx).isApplicationEnabled("com.game.one"));
        assertTrue(prefs.getKioskPolicy().contains("com.kiosk.app"));
        // stored: a fresh manager reloads it from disk
        PolicyManager reloaded = new PolicyManager(ctx);
        reloaded.applyPolicies(true);
        assertTrue(reloaded.hasPolicyId("p1"));
    }

    /** A refused or missing answer from the server leaves the held policy as it was. */
    @Test
    public void serverErrorKeepsPolicy() throws Exception {
        server.answer("GET /policies/p2", "not json");
        PolicyManager pm = new PolicyManager(ctx);
        pm.addPolicy(new Policy(policy("p2", "[{\"feature\":\"camera\",\"booleanValue\":false}]"), "profile", 1));
        pm.addPolicy(new Policy(policy("p3", "[]"), "profile", 2));
        pm.refreshPolicies(false);
        assertTrue(pm.hasPolicyId("p2") && pm.hasPolicyId("p3"));
        assertTrue(dpm.getCameraDisabled(admin));
    }

    /** On a system build without device owner rights, the automatic time policy switches automatic time, not the time zone. */
    @Test
    public void automaticTimePolicySwitchesAutomaticTimeOnASystemBuild() throws Exception {
        for (DevicePolicyManager owned : new DevicePolicyManager[]{ctx.getSystemService(DevicePolicyManager.class), dpm}) {
            Shadows.shadowOf(owned).setDeviceOwner(null);
        }
        ctx.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        PolicyManager pm = new PolicyManager(ctx);
        pm.addPolicy(new Policy(policy("p5", "[{\"feature\":\"automatic_time\",\"booleanValue\":false}]"), "profile", 1));
        pm.applyPolicies(false);
        assertEquals(0, Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AUTO_TIME));
        assertEquals(1, Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AUTO_TIME_ZONE));
    }

    /** The per-app network data log writes what the network stats service counted for the app's uid. */
    @Test
    public void appNetworkDataLogWritesTheCountedBytes() throws Exception {
        String log = appNetworkDataLog("{\"feature\":\"app_network_data_log_list\",\"arrayValue\":[\"com.acme.maps\"]},"
                + "{\"feature\":\"app_network_data_log_period\",\"numberValue\":6}");
        assertTrue(log, log.contains("\"packageName\":\"com.acme.maps\",\"wifiR\":41943040") && log.contains("\"mobileR\":15728640"));
    }

    /** A per-app network data log without a period still writes what was counted. */
    @Test
    public void appNetworkDataLogWithoutAPeriodWritesTheCountedBytes() throws Exception {
        String log = appNetworkDataLog("{\"feature\":\"app_network_data_log_list\",\"arrayValue\":[\"com.acme.maps\"]}");
        assertTrue(log, log.contains("\"packageName\":\"com.acme.maps\",\"wifiR\":41943040"));
    }

    /** Applies a policy with the given features after com.acme.maps used 40 MB over Wi-Fi and 15 MB mobile; returns the log. */
    private String appNetworkDataLog(String features) throws Exception {
        start.NetworkStatsService.publish();
        LogWriter.reset(ctx);
        installApp(ctx, "com.acme.maps");
        start.NetworkStatsService.count(ctx.getPackageManager().getApplicationInfo("com.acme.maps", 0).uid, 40 << 20, 15 << 20);
        PolicyManager pm = new PolicyManager(ctx);
        pm.addPolicy(new Policy(policy("p4", "[" + features + "]"), "profile", 1));
        pm.applyPolicies(false);
        String log = "";
        for (File file : LogWriter.getInstance(ctx).getLogDirectory().listFiles((d, name) -> name.startsWith("lcbor."))) {
            log += new String(Files.readAllBytes(file.toPath())); // the log rotates as the pass fills it
        }
        return log;
    }

    /** A single-app policy with a kiosk check period: with lock task mode not held, the check brings the app back. */
    @Test
    public void kioskCheckBringsTheSingleAppBack() throws Exception {
        installApp(ctx, "com.example.notes");
        PolicyManager pm = new PolicyManager(ctx);
        pm.addPolicy(new Policy(policy("p9", "[{\"feature\":\"single_app_mode\",\"stringValue\":\"{\\\"Identifier\\\":\\\"com.example.notes\\\"}\"},"
                + "{\"feature\":\"kiosk_check_period\",\"numberValue\":30}]"), "profile", 1));
        pm.applyPolicies(false);
        ServiceController<AlwaysRunningService> service = Robolectric.buildService(AlwaysRunningService.class,
                new Intent(ctx, AlwaysRunningService.class).setAction("start_service")).create().startCommand(0, 1);
        try {
            ShadowApplication shadow = Shadows.shadowOf(RuntimeEnvironment.getApplication());
            while (shadow.getNextStartedActivity() != null) {
                // the screens single-app mode opened
            }
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);

            Intent started = shadow.getNextStartedActivity();
            assertNotNull("the kiosk check started an app", started);
            assertEquals("com.example.notes", started.getComponent().getPackageName());
        } finally {
            service.destroy();
        }
    }
}
