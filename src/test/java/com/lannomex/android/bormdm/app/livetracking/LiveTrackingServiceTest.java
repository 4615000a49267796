package com.lannomex.android.bormdm.app.livetracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import command.PushMessageManager;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import location.Harness;
import server.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class LiveTrackingServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private ManagementServer server;
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        server = Harness.server(context);
        server.answer("/livetracking", "{\"status\":\"success\"}");
        locationManager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void push(String id, String data) throws Exception {
        server.answer("/devicescommands/" + id, "{\"status\":\"success\"}");
        new PushMessageManager(context).dispatchMessage(new PushMessage(id, "Live Tracking", new JSONObject(data)));
    }

    /** The next start of the live tracking service (the app's start also starts others). */
    private Intent nextStart() {
        Intent intent;
        do {
            intent = shadowOf(context).getNextStartedService();
        } while (intent != null && !LiveTrackingService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private List<ManagementServer.Received> sentTo(String path) {
        List<ManagementServer.Received> all = server.received();
        all.removeIf(r -> !r.path.equals(path));
        return all;
    }

    @Test
    public void liveTrackingSendsPositionsEveryPeriodAndStopsAtItsTimeout() throws Exception {
        push("t1", "{\"type\":\"start\",\"duration\":1,\"sendPeriod\":2000}");
        Intent start = nextStart();
        assertEquals("com.lannomex.android.bormdm.app.START_LIVE_TRACKING", start.getAction());
        long startedAt = SystemClock.elapsedRealtime();
        ServiceController<LiveTrackingService> service =
                Robolectric.buildService(LiveTrackingService.class, start).create().startCommand(0, 1);

        locationManager.simulateLocation(Harness.fix(LocationManager.GPS_PROVIDER, 40.0, 29.0));
        locationManager.simulateLocation(Harness.fix(LocationManager.GPS_PROVIDER, 40.1, 29.1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Harness.await(server, 2, null);
        List<ManagementServer.Received> posts = sentTo("/livetracking");
        assertEquals(1, posts.size());
        JSONArray positions = new JSONArray(posts.get(0).body);
        assertEquals(2, positions.length());

        locationManager.simulateLocation(Harness.fix(LocationManager.GPS_PROVIDER, 40.2, 29.2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Harness.await(server, 3, null);
        assertEquals(2, sentTo("/livetracking").size());

        // The timeout alarm (1 minute) goes to the receiver, which stops the service.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(60 * 1000L, alarm.getTriggerAtMs() - startedAt);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent timeout = nextStart();
        assertEquals("com.lannomex.android.bormdm.app.LIVE_TRACKING_TIMEOUT", timeout.getAction());
        service.withIntent(timeout).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(2, sentTo("/livetracking").size());
    }

    @Test
    public void aPushWithAnUnknownTypeOrAShortPeriodIsRefusedAndStartsNothing() throws Exception {
        push("t2", "{\"type\":\"pause\"}");
        push("t3", "{\"type\":\"start\",\"sendPeriod\":1000}");
        List<ManagementServer.Received> results = Harness.await(server, 2, null);
        assertEquals(2, results.size());
        for (ManagementServer.Received result : results) {
            assertEquals("error", new JSONObject(result.body).getJSONObject("data").getString("status"));
        }
        assertNull(nextStart());
    }
}
