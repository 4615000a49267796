/*
 * Stand-in for Google Play services' GeofencingEvent (not served): reads the transition that the
 * GeofencingApi stand-in put into the intent it sent.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    static final String EXTRA_ERROR = "gms_error_code";
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_LOCATION = "com.google.android.location.intent.extra.triggering_location";
    static final String EXTRA_IDS = "com.google.android.location.intent.extra.geofence_list";

    private final int errorCode;
    private final int transition;
    private final Location location;
    private final List<String> ids;

    private GeofencingEvent(int errorCode, int transition, Location location, List<String> ids) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.location = location;
        this.ids = ids;
    }

    /** The event in {@code intent}, or null when the intent carries no geofencing data. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || (!intent.hasExtra(EXTRA_ERROR) && !intent.hasExtra(EXTRA_TRANSITION))) {
            return null;
        }
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_IDS);
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR, -1), intent.getIntExtra(EXTRA_TRANSITION, -1),
                (Location) intent.getParcelableExtra(EXTRA_LOCATION), ids == null ? new ArrayList<String>() : ids);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public Location getTriggeringLocation() {
        return location;
    }

    public List<String> getTriggeringGeofenceIds() {
        return ids;
    }
}
