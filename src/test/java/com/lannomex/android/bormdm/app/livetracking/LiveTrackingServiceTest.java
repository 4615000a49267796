package com.lannomex.android.bormdm.app.livetracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import location.AgentCase;

public class LiveTrackingServiceTest extends AgentCase {
    private static final String GPS = LocationManager.GPS_PROVIDER;
    private final ShadowLocationManager locations = shadowOf(context.getSystemService(LocationManager.class));

    /** The next start of the live tracking service (the app's start also starts others). */
    private Intent nextStart() {
        Intent intent;
        do {
            intent = shadowOf(context).getNextStartedService();
        } while (intent != null && !LiveTrackingService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    @Test
    public void liveTrackingSendsPositionsEveryPeriodAndStopsAtItsTimeout() throws Exception {
        server.answer("POST /livetracking", "{\"status\":\"success\"}");
        locations.setProviderEnabled(GPS, true);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        push("t1", "Live Tracking", "{\"type\":\"start\",\"duration\":1,\"sendPeriod\":2000}");
        long startedAt = SystemClock.elapsedRealtime();
        ServiceController<LiveTrackingService> service =
                Robolectric.buildService(LiveTrackingService.class, nextStart()).create().startCommand(0, 1);

        locations.simulateLocation(fix(GPS, 40.0, 29.0));
        locations.simulateLocation(fix(GPS, 40.1, 29.1));
        idle(2000);
        await(2, null);
        assertEquals(1, sentTo("/livetracking").size());
        assertEquals(2, new JSONArray(sentTo("/livetracking").get(0).body).length());
        locations.simulateLocation(fix(GPS, 40.2, 29.2));
        idle(2000);
        await(3, null);
        assertEquals(2, sentTo("/livetracking").size());

        // The timeout alarm (1 minute) goes to the receiver, which has the service stop.
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(60 * 1000L, alarm.getTriggerAtMs() - startedAt);
        alarm.operation.send();
        idle(0);
        Intent timeout = nextStart();
        assertEquals("com.lannomex.android.bormdm.app.LIVE_TRACKING_TIMEOUT", timeout.getAction());
        service.withIntent(timeout).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        idle(5000);
        assertEquals(2, sentTo("/livetracking").size());
    }

    @Test
    public void aPushWithAnUnknownTypeOrAShortPeriodIsRefusedAndStartsNothing() throws Exception {
        push("t2", "Live Tracking", "{\"type\":\"pause\"}");
        push("t3", "Live Tracking", "{\"type\":\"start\",\"sendPeriod\":1000}");
        await(2, null);
        assertEquals("error", result("t2").getString("status"));
        assertEquals("error", result("t3").getString("status"));
        assertNull(nextStart());
    }
}
