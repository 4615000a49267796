package app.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.location.geofence.GeofenceReceiver;
import com.lannomex.android.bormdm.app.policy.LocationRestriction;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles all geofence logic. The state given with setType decides what happens once the
 * Google API client is connected: registering geofences, removing them, or removing and then
 * registering them again.
 */
public class GeofenceManager implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

    // log identifier for this class
    private final static String TAG = "a";

    // states accepted by setType
    private static final int STATE_REGISTER_GEOFENCE = 1;
    /**
     * State values are single bits, though setType takes exactly one of them and the checks
     * compare with ==.
     */
    private static final int STATE_REMOVE_GEOFENCES = 2;
    private static final int STATE_REBUILD_GEOFENCE = 4;

    private Context context;
    private PrefManager settings;
    // restrictions the geofences are built from
    private List<LocationRestriction> restrictions;
    // A list to hold all geofences. WIll be used on registering.
    private List<Geofence> geofences;
    // client guy for creating geofences
    private GoogleApiClient client;
    // decide behave for onConnected
    private int state;

    public GeofenceManager(Context context) {
        this.context = context;
        this.settings = new PrefManager(context);
    }

    /**
     * Connects to google API client.
     */

    synchronized private void connectClient() {
        // A new client is built each time send runs; results arrive through onConnected and
        // onResult on this object.
        client = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        client.connect();
    }

    private void resetSettings() {
        settings.setGeofenceServicesRunning(false);
        settings.setGeofences(null);
    }

    /**
     * Creates pending intent by creating intent that deliver to {@link GeofenceReceiver}
     *
     * @return a PendingIntent
     */
    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(context, GeofenceReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so removeGeofences
        // with it clears everything that addGeofences registered.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Builds geofencingRequest
     */
    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Triggers enter and dwell at once if the device is already inside a region when it is
        // added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL);
        builder.addGeofences(geofences);
        return builder.build();
    }

    /**
     * Creates geofences from restrictions. In restriction
     * There are three information ; longitude, latitude, distance
     */
    private void buildGeofences() {
        // restrictions must be set before send for register and rebuild states, or this loop
        // throws.
        geofences = new ArrayList<>();
        for (LocationRestriction restriction : restrictions) {
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(restriction.getName())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setLoiteringDelay(5 * 60 * 1000)
                    .setCircularRegion(restriction.getLatitude(), restriction.getLongitude(), restriction.getDistance())
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build();
            geofences.add(geofence);
        }
    }

    /**
     * Saves the restrictions locally and marks the geofence services as running.
     */
    private void activateGeofences() {
        settings.setGeofences(restrictions);
        settings.setGeofenceServicesRunning(true);
    }

    /**
     * Adds the built geofences; transitions are delivered through the pending intent.
     */
    private void addGeofences() {
        LocationServices.GeofencingApi.addGeofences(
                client,
                buildGeofencingRequest(),
                createPendingIntent()
        ).setResultCallback(this);
    }

    /**
     * Builds the geofences if they are needed and connects the client.
     */
    public void send() {
        // Only the states that add geofences need them built; removal needs just the pending
        // intent.
        if (state == STATE_REGISTER_GEOFENCE || state == STATE_REBUILD_GEOFENCE) {
            buildGeofences();
        }
        connectClient();
    }

    @Override
    public void onResult(Status status) {
        // onResult serves both remove and add calls; rebuild removes first, then switches to
        // register so the add result activates the settings.
        if (status.isSuccess()) {
            // Geofences added/removed
            if (state == STATE_REGISTER_GEOFENCE) {
                activateGeofences();
            } else if (state == STATE_REBUILD_GEOFENCE) {
                // Settings are cleared between removal and add, so a failed add leaves the
                // services marked as not running.
                resetSettings();
                state = STATE_REGISTER_GEOFENCE;
                addGeofences();
            } else if (state == STATE_REMOVE_GEOFENCES) {
                resetSettings();
            }
        } else {
            // Geofences not added, this line reach when geofence fails to add. Usually the reason is
            // that when location services are not working live.
            AppLogger.warn(TAG, "Error in adding geofences (Maybe Location Services is disabled): " + status.getStatusMessage());
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        switch (state) {
            case STATE_REGISTER_GEOFENCE:
                addGeofences();
                break;
            case STATE_REMOVE_GEOFENCES:
                removeAllGeofences();
                break;
            case STATE_REBUILD_GEOFENCE:
                removeGeofencesBeforeRebuild();
                break;
            default:
                AppLogger.error(TAG, "Undefined flag to use geofence services.");
                break;
        }
    }

    private void removeGeofencesBeforeRebuild() {
        LocationServices.GeofencingApi.removeGeofences(client, createPendingIntent()).setResultCallback(this);
    }

    private void removeAllGeofences() {
        LocationServices.GeofencingApi.removeGeofences(client, createPendingIntent()).setResultCallback(this);
    }

    public GeofenceManager setType(int state) {
        this.state = state;
        return this;
    }

    public GeofenceManager setRestrictions(List<LocationRestriction> restrictions) {
        this.restrictions = restrictions;
        return this;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppLogger.error(TAG, "Google API Client connection failed. Error: " + connectionResult.toString());
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnecting calls onConnected again, which repeats the action for the current state.
        client.connect();
    }
}
