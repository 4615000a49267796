package location;

import app.policy2.PolicyManager;

/**
 * The location-tracking part of the policies: tracking is on while any current policy carries
 * the "location_tracking" feature.
 */
public class LocationPolicy {

    private LocationPolicy() {
    }

    public static boolean isLocationTrackingEnabled() {
        return !PolicyManager.getPoliciesWithFeature("location_tracking").isEmpty();
    }
}
