package com.lannomex.android.bormdm.app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import command.PushMessageManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import location.Harness;
import server.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class LocationRequestTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ManagementServer server;
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        server = Harness.server(context);
        locationManager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private JSONObject request(String id) throws Exception {
        return request(id, () -> {
            if (!locationManager.getLocationUpdateListeners().isEmpty()) {
                locationManager.simulateLocation(Harness.fix(LocationManager.GPS_PROVIDER, 52.5, 13.4));
            }
        });
    }

    private JSONObject request(String id, Runnable tick) throws Exception {
        server.answer("/devicescommands/" + id, "{\"status\":\"success\"}");
        int before = server.received().size();
        new PushMessageManager(context).dispatchMessage(new PushMessage(id, "location_request", new JSONObject()));
        ManagementServer.Received sent = Harness.await(server, before + 1, tick).get(before);
        assertEquals("PUT /devicescommands/" + id, sent.method + " " + sent.path);
        return new JSONObject(sent.body).getJSONObject("data");
    }

    @Test
    public void aLocationRequestSendsTheFixToTheServer() throws Exception {
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        JSONObject payload = request("m1").getJSONObject("payload");
        assertEquals(52.5, payload.getDouble("latitude"), 1e-9);
        assertEquals(13.4, payload.getDouble("longitude"), 1e-9);
        assertEquals("gps", payload.getString("provider"));
        assertEquals(5.0, payload.getDouble("accuracy"), 1e-6);
        assertEquals(0, locationManager.getLocationUpdateListeners().size());
    }

    @Test
    public void withLocationOffTheLastKnownPositionGoesAndWithoutOneAnEmptyPayload() throws Exception {
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        JSONObject none = request("m2");
        assertEquals("success", none.getString("status"));
        assertEquals(0, none.getJSONObject("payload").length());

        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                Harness.fix(LocationManager.NETWORK_PROVIDER, 48.1, 11.6));
        JSONObject payload = request("m3").getJSONObject("payload");
        assertEquals(48.1, payload.getDouble("latitude"), 1e-9);
        assertEquals("network", payload.getString("provider"));
        assertFalse(payload.has("cell"));
    }

    @Test
    public void whenNoFixComesInTwoMinutesTheLastKnownPositionGoes() throws Exception {
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Harness.fix(LocationManager.GPS_PROVIDER, 41.0, 28.9));
        JSONObject payload = request("m4", () -> {
            if (!locationManager.getLocationUpdateListeners().isEmpty()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            }
        }).getJSONObject("payload");
        assertEquals(41.0, payload.getDouble("latitude"), 1e-9);
        assertEquals(0, locationManager.getLocationUpdateListeners().size());
    }
}
