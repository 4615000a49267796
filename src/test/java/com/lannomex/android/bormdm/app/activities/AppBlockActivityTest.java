package com.lannomex.android.bormdm.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.deskcenter.mobile.R;
import com.lannomex.android.bormdm.app.AppBlockController;
import com.lannomex.android.bormdm.app.AppBlockService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith(RobolectricTestRunner.class)
public class AppBlockActivityTest {

    private static final String GAME = "com.example.game";

    @Test
    public void blockedAppInFrontShowsTheBlockScreen() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = GAME;
        game.applicationInfo.nonLocalizedLabel = "Game";
        Shadows.shadowOf(app.getPackageManager()).installPackage(game);
        long now = System.currentTimeMillis();
        Shadows.shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(GAME).setFirstTimeStamp(now - 2000)
                        .setLastTimeStamp(now - 1000).setLastTimeUsed(now - 1000).build());

        AppBlockController controller = new AppBlockController(app);
        controller.blockApp(GAME);
        Intent service = Shadows.shadowOf(app).getNextStartedService();
        while (!AppBlockService.class.getName().equals(service.getComponent().getClassName())) {
            service = Shadows.shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(AppBlockService.class, service).create().startCommand(0, 1);

        // The service's check finds the blocked app in front.
        AppBlockService.scheduleBlockCheck(0);
        ShadowLooper.idleMainLooper();
        Intent block = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(AppBlockActivity.class.getName(), block.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(AppBlockActivity.class, block).setup().get();
        assertEquals("Game", ((TextView) screen.findViewById(R.id.applicationNameTextView)).getText().toString());
        screen.findViewById(R.id.appBlockOkButton).performClick();
        assertTrue(Shadows.shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(screen.isFinishing());

        // Unblocked: the same check shows nothing.
        controller.unblockApp(GAME);
        AppBlockService.scheduleBlockCheck(0);
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }
}
