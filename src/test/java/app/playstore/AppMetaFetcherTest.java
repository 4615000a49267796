package app.playstore;

import static com.lannomex.android.bormdm.app.activities.EnrollmentActivityTest.await;
import static org.junit.Assert.assertEquals;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowUsageStatsManager;

import app.devicestate.DeviceStateReporter;
import server.ManagementServer;

/** Job 5: app usage is reported with the app's store details, fetched from the store's pages. */
@RunWith(RobolectricTestRunner.class)
public class AppMetaFetcherTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ManagementServer store = new ManagementServer();

    @After
    public void stop() throws Exception {
        store.stop();
    }

    private void used(String pkg, long now) {
        Shadows.shadowOf(ctx.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_YEARLY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now - 3600000)
                        .setLastTimeStamp(now).setTotalTimeInForeground(600000).build());
    }

    /** A used app's title comes from its store page; an app the store does not know keeps the device's label. */
    @Test
    public void usedAppsGetStoreDetails() throws Exception {
        store.answer("GET /store/apps/details", "<script>AF_initDataCallback({key: 'ds:4', data:[null,[null,null,"
                + "[[\"Notes Pro\"]]]], sideChannel: {}});</script>");
        System.setProperty("bormdm.playstore.url", store.start());
        PackageInfo local = new PackageInfo();
        local.packageName = "com.local.tool";
        local.applicationInfo = new ApplicationInfo();
        local.applicationInfo.packageName = "com.local.tool";
        local.applicationInfo.nonLocalizedLabel = "Local Tool";
        Shadows.shadowOf(ctx.getPackageManager()).installPackage(local);
        long now = System.currentTimeMillis();
        used("com.example.notes", now);
        new DeviceStateReporter(ctx).logAppUsageDuration(20, now);
        AppMetaProvider metas = new AppMetaProvider(ctx);
        await(() -> metas.getAppMeta("com.example.notes") != null && metas.getAppMeta("com.example.notes").getTitle() != null);
        assertEquals("Notes Pro", metas.getAppMeta("com.example.notes").getTitle());

        store.answer("GET /store/apps/details", 404, "{}");
        used("com.local.tool", now);
        new DeviceStateReporter(ctx).logAppUsageDuration(20, now);
        await(() -> metas.getAppMeta("com.local.tool") != null && metas.getAppMeta("com.local.tool").getTitle() != null);
        assertEquals("Local Tool", metas.getAppMeta("com.local.tool").getTitle());
    }
}
