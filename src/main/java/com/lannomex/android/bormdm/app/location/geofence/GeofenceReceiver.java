/*
 * Handles geofencing broadcasts from the Google Play services location API. An intent without a
 * geofencing event is ignored, and an error event is logged by its status code. Otherwise the
 * triggering location is stored in PolicyManager's static state, where location-bound policy
 * criteria can read it.
 */
package com.lannomex.android.bormdm.app.location.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import app.policy2.PolicyManager;

public class GeofenceReceiver extends BroadcastReceiver {

    private PrefManager geofenceService;
    private Context context;

    /**
     * Only logs; every code outside the three named cases falls to the default branch, with the
     * raw code appended.
     */
    public void handleGeofenceError(int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                AppLogger.logWarning("GeofenceReceiver", "Geofence service is not available now");
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                AppLogger.logWarning("GeofenceReceiver", "Too many geofences! Max 100");
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                AppLogger.logWarning("GeofenceReceiver", "You hace provided too many PendingIntents to the addGeofences()");
                break;
            default:
                AppLogger.logWarning("GeofenceReceiver", "Unknown Geofence Error. Geofence services is not available. Error Code: " + errorCode);
                break;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        geofenceService = new PrefManager(context);

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // A null event leaves nothing to process, so the receiver stops without touching policy
        // state.
        if (event == null) {
            return;
        }

        if (event.hasError()) {
            handleGeofenceError(event.getErrorCode());
            return;
        }

        Location triggeredLocation = event.getTriggeringLocation();
        // Stored before the pending check, so the thread started below only runs once the new
        // location is in place.
        PolicyManager.setLocation(triggeredLocation);
        // A location-bound rule flags a pending apply (Criterion): the policies apply again at the
        // new location, off the main thread as at the app's start.
        if (PolicyManager.isPendingApply()) {
            new Thread(() -> new PolicyManager(context).applyPolicies(false)).start();
        }
    }
}
