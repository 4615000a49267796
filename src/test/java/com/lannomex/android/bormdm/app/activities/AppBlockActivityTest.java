package com.lannomex.android.bormdm.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.widget.TextView;

import com.deskcenter.mobile.R;
import com.lannomex.android.bormdm.app.AppBlockService;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.policy.Policy;

import java.util.concurrent.TimeUnit;

import app.policy2.PolicyManager;
import app.policy2.PolicyManagerTest;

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

    /**
     * A running-app blacklist on an agent without owner rights: the app cannot be disabled, so it
     * is blocked, and the block screen covers it whenever it is in front; the policy removed, it
     * is free again.
     */
    @Test
    public void blacklistedAppInFrontShowsTheBlockScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        testing.ProcessCaches.reset();
        PolicyManagerTest.installApp(app, GAME);
        long now = System.currentTimeMillis();
        Shadows.shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(GAME).setFirstTimeStamp(now - 2000)
                        .setLastTimeStamp(now - 1000).setLastTimeUsed(now - 1000).build());

        PolicyManager policies = new PolicyManager(app);
        policies.addPolicy(new Policy(PolicyManagerTest.policy("games",
                "[{\"feature\":\"blacklisted_apps\",\"arrayValue\":[\"com\\\\.example\\\\..*\"]}]"), "profile", 1));
        assertFalse(DeviceManagerFactory.getInstance().getAppManager(app).isApplicationEnabled(GAME));
        Intent service = Shadows.shadowOf(app).getNextStartedService();
        while (!AppBlockService.class.getName().equals(service.getComponent().getClassName())) {
            service = Shadows.shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(AppBlockService.class, service).create().startCommand(0, 1);

        // The service's check finds the blocked app in front.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent block = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(AppBlockActivity.class.getName(), block.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(AppBlockActivity.class, block).setup().get();
        assertEquals(GAME, ((TextView) screen.findViewById(R.id.applicationNameTextView)).getText().toString());
        screen.findViewById(R.id.appBlockOkButton).performClick();
        assertTrue(Shadows.shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(screen.isFinishing());

        // The policy removed: the app is unblocked and the same check shows nothing.
        policies.removePolicy("games");
        assertTrue(DeviceManagerFactory.getInstance().getAppManager(app).isApplicationEnabled(GAME));
        while (Shadows.shadowOf(app).getNextStartedActivity() != null) {
            // screens started before the policy went
        }
        AppBlockService.scheduleBlockCheck(0);
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }
}
