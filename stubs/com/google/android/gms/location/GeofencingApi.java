/*
 * Stand-in for Google Play services' GeofencingApi (not served). It hands on to Android's own
 * LocationManager: while geofences are registered it listens to every enabled provider, and when a
 * position crosses a geofence's circle it sends the registered PendingIntent with the transition, the
 * geofence ids and the triggering location, as the real service does.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingApi {
    private static final Map<PendingIntent, Tracker> trackers = new HashMap<>();

    GeofencingApi() {
    }

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
        Context context = client.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = manager.getProviders(true);
        if (providers.isEmpty()) {
            return new PendingResult<>(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE, "Location is off"));
        }
        if (request.geofences.size() > 100) {
            return new PendingResult<>(new Status(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES, "Too many geofences"));
        }
        synchronized (trackers) {
            Tracker tracker = trackers.get(intent);
            if (tracker == null) {
                tracker = new Tracker(context, manager, intent);
                trackers.put(intent, tracker);
                for (String provider : providers) {
                    manager.requestLocationUpdates(provider, 0L, 0f, tracker, Looper.getMainLooper());
                }
            }
            for (Geofence geofence : request.geofences) {
                tracker.regions.put(geofence.getRequestId(), (Geofence.Region) geofence);
            }
            for (String provider : providers) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                    tracker.onLocationChanged(last);
                    break;
                }
            }
        }
        return new PendingResult<>(new Status(Status.SUCCESS, null));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
        synchronized (trackers) {
            Tracker tracker = trackers.remove(intent);
            if (tracker != null) {
                tracker.manager.removeUpdates(tracker);
            }
        }
        return new PendingResult<>(new Status(Status.SUCCESS, null));
    }

    private static final class Tracker implements LocationListener {
        final Context context;
        final LocationManager manager;
        final PendingIntent intent;
        final Map<String, Geofence.Region> regions = new HashMap<>();
        final Map<String, Boolean> inside = new HashMap<>();

        Tracker(Context context, LocationManager manager, PendingIntent intent) {
            this.context = context;
            this.manager = manager;
            this.intent = intent;
        }

        @Override
        public void onLocationChanged(Location location) {
            ArrayList<String> entered = new ArrayList<>();
            ArrayList<String> exited = new ArrayList<>();
            for (Geofence.Region region : regions.values()) {
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        region.latitude, region.longitude, distance);
                boolean now = distance[0] <= region.radius;
                Boolean before = inside.put(region.requestId, now);
                if (now && !Boolean.TRUE.equals(before)
                        && (region.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                    entered.add(region.requestId);
                } else if (!now && Boolean.TRUE.equals(before)
                        && (region.transitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                    exited.add(region.requestId);
                }
            }
            send(Geofence.GEOFENCE_TRANSITION_ENTER, entered, location);
            send(Geofence.GEOFENCE_TRANSITION_EXIT, exited, location);
        }

        private void send(int transition, ArrayList<String> ids, Location location) {
            if (ids.isEmpty()) {
                return;
            }
            Intent fill = new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putExtra(GeofencingEvent.EXTRA_LOCATION, location)
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, ids);
            try {
                intent.send(context, 0, fill);
            } catch (PendingIntent.CanceledException e) {
                android.util.Log.w("GeofencingApi", "Geofence intent cancelled", e);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
