package com.lannomex.android.bormdm.app.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import com.lannomex.android.bormdm.app.AndroidHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import app.queue.QueueStore;
import location.AgentCase;

public class LocationRequestTest extends AgentCase {
    private static final String GPS = LocationManager.GPS_PROVIDER;
    private final ShadowLocationManager locations = shadowOf(context.getSystemService(LocationManager.class));

    /** A location_request push; {@code tick} plays the location provider while it waits. */
    private JSONObject request(String id, Runnable tick) throws Exception {
        push(id, "location_request", "{}");
        await(sentTo("/devicescommands/.*").size() + 1, tick);
        return result(id);
    }

    private JSONObject requestWithFix(String id) throws Exception {
        return request(id, () -> {
            if (!locations.getLocationUpdateListeners().isEmpty()) {
                locations.simulateLocation(fix(GPS, 52.5, 13.4));
            }
        });
    }

    @Test
    public void aLocationRequestSendsTheFixToTheServer() throws Exception {
        locations.setProviderEnabled(GPS, true);
        JSONObject payload = requestWithFix("m1").getJSONObject("payload");
        assertEquals(52.5, payload.getDouble("latitude"), 1e-9);
        assertEquals(13.4, payload.getDouble("longitude"), 1e-9);
        assertEquals("gps", payload.getString("provider"));
        assertEquals(5.0, payload.getDouble("accuracy"), 1e-6);
        assertEquals(0, locations.getLocationUpdateListeners().size());
        assertEquals(0, new QueueStore(context).pushMessageQueue().getItemCount());
    }

    @Test
    public void theFixIsKeptAsTheLastKnownPositionTheDashboardSends() throws Exception {
        locations.setProviderEnabled(GPS, true);
        requestWithFix("m5");
        Location last = new AndroidHelper(context).getLastKnownLocation();
        assertEquals(52.5, last.getLatitude(), 1e-9);
        assertEquals(13.4, last.getLongitude(), 1e-9);
        assertEquals(5.0, last.getAccuracy(), 1e-6);
    }

    @Test
    public void withLocationOffTheLastKnownPositionGoesAndWithoutOneAnEmptyPayload() throws Exception {
        locations.setProviderEnabled(GPS, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        JSONObject none = requestWithFix("m2");
        assertEquals("success", none.getString("status"));
        assertEquals(0, none.getJSONObject("payload").length());

        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 48.1, 11.6));
        JSONObject payload = requestWithFix("m3").getJSONObject("payload");
        assertEquals(48.1, payload.getDouble("latitude"), 1e-9);
        assertEquals("network", payload.getString("provider"));
    }

    @Test
    public void whenNoFixComesInTwoMinutesTheLastKnownPositionGoes() throws Exception {
        locations.setProviderEnabled(GPS, true);
        locations.setLastKnownLocation(GPS, fix(GPS, 41.0, 28.9));
        JSONObject payload = request("m4", () -> {
            if (!locations.getLocationUpdateListeners().isEmpty()) {
                idle(2 * 60 * 1000);
            }
        }).getJSONObject("payload");
        assertEquals(41.0, payload.getDouble("latitude"), 1e-9);
        assertEquals(0, locations.getLocationUpdateListeners().size());
    }
}
