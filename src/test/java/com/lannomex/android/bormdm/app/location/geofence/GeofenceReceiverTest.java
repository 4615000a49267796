package com.lannomex.android.bormdm.app.location.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.policy.LocationRestriction;
import com.lannomex.android.bormdm.app.policy.Policy;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import app.geofence.GeofenceManager;
import app.policy2.PolicyManager;
import location.Harness;

@RunWith(RobolectricTestRunner.class)
public class GeofenceReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowLocationManager locationManager;
    private List<LocationRestriction> restrictions;

    @Before
    public void setUp() throws Exception {
        locationManager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        Policy policy = new Policy(new JSONObject("{\"name\":\"Office\",\"restrictions\":[],\"criteria\":[{\"locationId\":"
                + "{\"latitude\":52.52,\"longitude\":13.405,\"radius\":200,\"locationName\":\"office\"}}]}"), "profile", 1);
        restrictions = Collections.singletonList(policy.getCriteria().get(0).getLocationRestriction());
        PolicyManager.setLocation(null);
    }

    private void move(double lat, double lon) {
        locationManager.simulateLocation(Harness.fix(LocationManager.GPS_PROVIDER, lat, lon));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPolicyGeofenceFiresOnEnteringAndLeaving() {
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        new GeofenceManager(context).setRestrictions(restrictions).setType(1).send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(restrictions, new PrefManager(context).getLocationRestrictions());

        move(52.60, 13.60);
        assertEquals(null, PolicyManager.getLastLocation());
        move(52.5205, 13.4052);
        assertEquals(52.5205, PolicyManager.getLastLocation().getLatitude(), 1e-9);
        move(52.5210, 13.4055);
        assertEquals(52.5205, PolicyManager.getLastLocation().getLatitude(), 1e-9);
        move(52.55, 13.50);
        assertEquals(52.55, PolicyManager.getLastLocation().getLatitude(), 1e-9);

        // Removing them (no location policy left) stops the transitions.
        new GeofenceManager(context).setType(2).send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new PrefManager(context).hasLocationRestrictions());
        move(52.5205, 13.4052);
        assertEquals(52.55, PolicyManager.getLastLocation().getLatitude(), 1e-9);
    }

    @Test
    public void withLocationOffTheGeofencesAreNotActivated() {
        locationManager.setLocationEnabled(false);
        new GeofenceManager(context).setRestrictions(restrictions).setType(1).send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new PrefManager(context).hasLocationRestrictions());
        locationManager.setLocationEnabled(true);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        move(52.5205, 13.4052);
        assertEquals(null, PolicyManager.getLastLocation());
    }
}
