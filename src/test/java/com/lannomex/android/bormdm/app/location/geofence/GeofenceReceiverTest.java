package com.lannomex.android.bormdm.app.location.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.policy.LocationRestriction;
import com.lannomex.android.bormdm.app.policy.Policy;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import app.geofence.GeofenceManager;
import app.policy2.PolicyManager;
import location.AgentCase;

public class GeofenceReceiverTest extends AgentCase {
    private final ShadowLocationManager locations = shadowOf(context.getSystemService(LocationManager.class));

    private List<LocationRestriction> officePolicy() throws Exception {
        Policy policy = new Policy(new JSONObject("{\"name\":\"Office\",\"restrictions\":[],\"criteria\":[{\"locationId\":"
                + "{\"latitude\":52.52,\"longitude\":13.405,\"radius\":200,\"locationName\":\"office\"}}]}"), "profile", 1);
        PolicyManager.setLocation(null);
        return Collections.singletonList(policy.getCriteria().get(0).getLocationRestriction());
    }

    /** Moves the device; returns the latitude the geofence receiver last handed to the policies. */
    private Double move(double lat, double lon) {
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, lat, lon));
        idle(0);
        return PolicyManager.getLastLocation() == null ? null : PolicyManager.getLastLocation().getLatitude();
    }

    @Test
    public void aPolicyGeofenceFiresOnEnteringAndLeaving() throws Exception {
        List<LocationRestriction> restrictions = officePolicy();
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        new GeofenceManager(context).setRestrictions(restrictions).setType(1).send();
        idle(0);
        assertEquals(restrictions, new PrefManager(context).getLocationRestrictions());

        assertNull(move(52.60, 13.60));
        assertEquals(52.5205, move(52.5205, 13.4052), 1e-9);
        assertEquals(52.5205, move(52.5210, 13.4055), 1e-9);
        assertEquals(52.55, move(52.55, 13.50), 1e-9);

        // Removing them (no location policy left) stops the transitions.
        new GeofenceManager(context).setType(2).send();
        idle(0);
        assertFalse(new PrefManager(context).hasLocationRestrictions());
        assertEquals(52.55, move(52.5205, 13.4052), 1e-9);
    }

    @Test
    public void withLocationOffTheGeofencesAreNotActivated() throws Exception {
        List<LocationRestriction> restrictions = officePolicy();
        locations.setLocationEnabled(false);
        new GeofenceManager(context).setRestrictions(restrictions).setType(1).send();
        idle(0);
        assertFalse(new PrefManager(context).hasLocationRestrictions());
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertNull(move(52.5205, 13.4052));
    }

    /** Entering the office applies its policy again there: its rule (Android 15 is above 14) notifies the server. */
    @Test
    public void enteringAPolicyGeofenceAppliesThatPolicyAndItsViolationReachesTheServer() throws Exception {
        server.answer("PUT /devices/violations", "{\"status\":\"success\"}");
        String violation = "{\\\"_id\\\":\\\"v1\\\",\\\"serverIsNotifiedBy\\\":{\\\"post\\\":true},"
                + "\\\"causes\\\":{\\\"osVersion\\\":{\\\"value\\\":true,\\\"data\\\":{\\\"osVersionMax\\\":\\\"14\\\"}}}}";
        Policy office = new Policy(new JSONObject("{\"name\":\"Office\",\"criteria\":[{\"locationId\":{\"latitude\":52.52,"
                + "\"longitude\":13.405,\"radius\":200,\"locationName\":\"office\"}}],"
                + "\"restrictions\":[{\"feature\":\"violations\",\"arrayValue\":[\"" + violation + "\"]}]}"), "user", 1);
        PolicyManager.setLocation(null);
        new PolicyManager(context).addPolicy(office);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        new GeofenceManager(context).setRestrictions(Collections.singletonList(office.getCriteria().get(0).getLocationRestriction()))
                .setType(1).send();
        idle(0);
        move(52.60, 13.60);
        assertTrue(sentTo("/devices/violations").isEmpty());

        move(52.5205, 13.4052);
        for (int i = 0; i < 300 && sentTo("/devices/violations").isEmpty(); i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertEquals(server.received().toString(), 1, sentTo("/devices/violations").size());
        assertTrue(sentTo("/devices/violations").get(0).body, sentTo("/devices/violations").get(0).body.contains("osVersion"));
    }
}
