package com.lannomex.android.bormdm.app.pushmessage.handlers;

import static app.policy2.PolicyManagerTest.deviceOwner;
import static app.policy2.PolicyManagerTest.newProcess;
import static app.policy2.PolicyManagerTest.installApp;
import static org.junit.Assert.*;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import app.policy.AppManager;
import app.policy.SystemAppPolicy;
import apihelper.ApplicationManager;
import apihelper.OnDeletedPackaged;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;

import server.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class AppHandlersTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ManagementServer server = new ManagementServer();

    @Before
    public void setUp() throws Exception {
        deviceOwner(ctx);
        server.answer("PUT /devicescommands/m1", "{\"status\":\"success\"}");
        newProcess();
        new PrefManager(ctx).setServerUrl(server.start());
        installApp(ctx, "com.some.app");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Runs the push through its handler; returns the result the server stand-in received. */
    private String push(Class<? extends PushMessageHandler> type, String name, String json) throws Exception {
        server.takeNew();
        PushMessage message = new PushMessage("m1", name, new JSONObject(json));
        type.getConstructor(Context.class, PushMessage.class).newInstance(ctx, message).run();
        return result();
    }

    /** The result for m1 that the server stand-in receives next. */
    private String result() throws Exception {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            for (ManagementServer.Received r : server.takeNew()) {
                if (r.path.startsWith("/devicescommands/m1")) {
                    return r.body;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Job 4: start, stop, uninstall of an app by push, and the installed and system apps reports. */
    @Test
    public void appCommandsAnswerTheServer() throws Exception {
        String start = push(StartAppHandler.class, "start_app", "{\"package\":\"com.some.app\"}");
        assertTrue(start, start.contains("\"status\":\"success\""));
        assertEquals("com.some.app.Main",
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        String notThere = push(StartAppHandler.class, "start_app", "{\"package\":\"com.none\"}");
        assertTrue(notThere, notThere.contains("not installed"));
        String install = push(AppInstallHandler.class, "app_install", "{\"package\":\"com.new.app\",\"app_name\":\"New\"}");
        assertTrue(install, install.contains("transmitted"));
        assertEquals(3, new app.policy.AppInfoManager(ctx).getAll().get(0).getStatus()); // pending in the catalogue
        String stop = push(StopAppHandler.class, "stop_app", "{\"package\":\"com.some.app\"}");
        assertTrue(stop, stop.contains("success"));
        String uninstall = push(AppUninstallHandler.class, "app_uninstall", "{\"package\":\"com.none\"}");
        assertTrue(uninstall, uninstall.contains("success"));
        String system = push(FetchSystemAppsHandler.class, "fetch_system_apps", "{}");
        assertTrue(system, system.contains("payload"));
        String installed = push(AppsInstalledHandler.class, "apps_installed", "{}");
        assertTrue(installed, installed.contains("success"));
    }

    /** An install whose downloaded file cannot be read reports the failure, on a device owner and as a system app. */
    @Test
    public void aFailedInstallIsReportedAsAnError() throws Exception {
        AppInfo app = new AppInfo("com.new.app", AppInfo.STATUS_UNSUCCESSFUL, AppInfo.TYPE_INSTALL, "m1");
        for (AppManager manager : new AppManager[]{
                DeviceManagerFactory.getInstance().createAppManagerInstance(ctx), new SystemAppPolicy(ctx)}) {
            server.takeNew();
            manager.installApp(app, "/no/such.apk", true);
            String failure = result();
            assertNotNull(manager.getClass().getSimpleName(), failure);
            assertTrue(failure, failure.contains("\"status\":\"error\""));
        }
    }

    /** A system app's uninstall that the installer ends with its plain failure status is not reported done. */
    @Test
    public void aFailedSystemUninstallIsNotReportedAsDeleted() throws Exception {
        final int[] code = {0};
        ApplicationManager manager = new ApplicationManager(ctx);
        manager.setOnDeletedPackaged(new OnDeletedPackaged() {
            @Override public void packageDeleted(boolean succeed) { }
            @Override public void packageDeleted(String packageName, int returnCode) { code[0] = returnCode; }
        });
        manager.uninstallPackage("com.some.app", false);
        Shadows.shadowOf(ctx.getPackageManager().getPackageInstaller()).getLastUninstalledStatusReceiver("com.some.app")
                .sendIntent(ctx, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE), null, null);
        ShadowLooper.idleMainLooper();
        assertNotEquals(0, code[0]);
        assertNotEquals(1, code[0]);
    }

    /** Job 5: the last-used report comes from the usage stats. */
    @Test
    public void usageReportsFromUsageStats() throws Exception {
        ShadowUsageStatsManager usm = Shadows.shadowOf(ctx.getSystemService(UsageStatsManager.class));
        long now = System.currentTimeMillis();
        usm.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.some.app")
                .setTimeStamp(now - 60000).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
        usm.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.some.app")
                .setTimeStamp(now - 1000).setEventType(UsageEvents.Event.ACTIVITY_PAUSED).build());
        UsageStats stats = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.some.app")
                .setLastTimeUsed(now - 1000).setTotalTimeInForeground(59000).setFirstTimeStamp(now - 3600000)
                .setLastTimeStamp(now).build();
        usm.addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats);

        String last = push(AppLastUsageHandler.class, "app_last_usage", "{}");
        assertTrue(last, last.contains("com.some.app") && last.contains("59000"));
        String most = push(AppMostUsageHandler.class, "app_most_usage", "{\"type\":\"bogus\"}");
        assertTrue(most, most.contains("Invalid Usage Handler Type"));
        String month = push(AppMonthlyUsageHandler.class, "app_usage_per_month", "{}");
        assertTrue(month, month.contains("success"));
    }

    /** Job 5: the last 24 hours span two daily buckets; the app is listed once with its whole time. */
    @Test
    public void lastUsageListsAnAppOnceOverTwoDailyBuckets() throws Exception {
        ShadowUsageStatsManager usm = Shadows.shadowOf(ctx.getSystemService(UsageStatsManager.class));
        long now = System.currentTimeMillis();
        usm.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.some.app").setLastTimeUsed(now - 7200000).setTotalTimeInForeground(20000)
                .setFirstTimeStamp(now - 86400000).setLastTimeStamp(now - 3600000).build());
        usm.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.some.app").setLastTimeUsed(now - 1000).setTotalTimeInForeground(30000)
                .setFirstTimeStamp(now - 3600000).setLastTimeStamp(now).build());

        String last = push(AppLastUsageHandler.class, "app_last_usage", "{}");
        assertEquals(last, 1, last.split("\"packageName\":\"com.some.app\"", -1).length - 1);
        assertTrue(last, last.contains("50000"));
    }
}
