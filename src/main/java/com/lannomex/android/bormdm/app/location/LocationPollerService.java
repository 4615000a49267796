package com.lannomex.android.bormdm.app.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets one location fix for a {@link LocationPoller} request, on a thread of its own that holds a
 * wake lock, keeps it as the last known best location and broadcasts it to the request's target:
 * the fix under EXTRA_LOCATION, or, when location is off or no fix comes in time, the last known
 * location under EXTRA_LASTKNOWN and the reason under EXTRA_ERROR.
 */
public final class LocationPollerService {
    public static final String EXTRA_TARGET = "EXTRA_TARGET";
    public static final String EXTRA_LOCATION = "EXTRA_LOCATION";
    public static final String EXTRA_LASTKNOWN = "EXTRA_LASTKNOWN";
    public static final String EXTRA_ERROR = "EXTRA_ERROR";
    static final long TIMEOUT_MILLIS = 2 * 60 * 1000L;

    private LocationPollerService() {
    }

    static void handleIntent(Context context, Intent intent) {
        Intent target = intent.getParcelableExtra(EXTRA_TARGET);
        if (target == null) {
            AppLogger.logError("LocationPoller", "No target for the location");
            return;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bormdm:LocationPoller");
        wakeLock.acquire(TIMEOUT_MILLIS + 10000L);
        new PollerThread(context.getApplicationContext(), wakeLock, target).start();
    }

    private static final class PollerThread extends WakeLockThread implements LocationListener {
        private final Context context;
        private final Intent target;
        private final LocationManager locationManager;
        private final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                locationManager.removeUpdates(PollerThread.this);
                deliver(null, "Timeout");
            }
        };
        private Handler handler;

        PollerThread(Context context, PowerManager.WakeLock wakeLock, Intent target) {
            super(wakeLock, "LocationPoller");
            this.context = context;
            this.target = target;
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        @Override
        protected void doWork() {
            String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                    : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
                    : null;
            if (provider == null) {
                deliver(null, "Location providers are disabled");
                return;
            }
            handler = new Handler(getLooper());
            locationManager.requestLocationUpdates(provider, 0L, 0f, this, getLooper());
            handler.postDelayed(timeout, TIMEOUT_MILLIS);
        }

        @Override
        public void onLocationChanged(Location location) {
            locationManager.removeUpdates(this);
            handler.removeCallbacks(timeout);
            store(location);
            deliver(location, null);
        }

        /** Keeps the fix as the last known best location, in the JSON form AndroidHelper reads. */
        private void store(Location location) {
            try {
                new PrefManager(context).setLastKnownBestLocationField(new JSONObject().put("latitude", location.getLatitude())
                        .put("longitude", location.getLongitude()).put("time", location.getTime())
                        .put("accuracy", location.getAccuracy()).toString());
            } catch (JSONException e) {
                AppLogger.logError("LocationPoller", "Cannot store the location: " + e.getMessage());
            }
        }

        private void deliver(Location location, String error) {
            Intent result = new Intent(target);
            if (location != null) {
                result.putExtra(EXTRA_LOCATION, location);
            } else {
                result.putExtra(EXTRA_LASTKNOWN, lastKnown());
                result.putExtra(EXTRA_ERROR, error);
            }
            context.sendBroadcast(result);
            quit();
        }

        private Location lastKnown() {
            Location best = null;
            for (String provider : locationManager.getProviders(false)) {
                try {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                } catch (SecurityException e) {
                    AppLogger.logError("LocationPoller", "No permission for " + provider);
                }
            }
            return best;
        }

        @Override
        protected void onWorkFinished() {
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
