/*
 * Sends a device's instant location to the server through a Retrofit REST interface. The request
 * is sent either as a new location post or as an update addressed by the request's UUID. Each
 * public call first resolves the server URL through initService, which builds a fresh service with
 * headers, error handling and logging. It then tries the call up to two times, one second apart,
 * and records the last connection time on success. When both attempts fail and the caller asks for
 * it, the request is wrapped in a queue item and pushed onto the current user's queue.
 */
package com.lannomex.android.bormdm.app.brisaro;

import android.app.NotificationManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.AdminTimestampStore;
import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.LogFileCollector;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.crypto.OkClientFactory;

import brisaro.InstantLocationApi;
import enrollment.HeaderInterceptor;
import enrollment.UnauthorizedErrorHandler;
import app.queue.QueueStore;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

/**
 * Handle instant location API calls to server
 */
public class InstantLocationClient {

    /**
     * Used to record the last connection time after a successful call and to supply the user name
     * that selects the retry queue.
     */
    private PreferenceStore preferences;
    private RestAdapter restAdapter = null;
    private final Context context;
    /**
     * Assigned by initService before each send, so it is only usable after initService has
     * returned true.
     */
    private InstantLocationApi service;

    private static final String TAG = "InstantLocationClient";


    public InstantLocationClient(Context context) {
        this.context = context;
        this.preferences = new PreferenceStore(context);
    }

    /**
     * Builds the service for serverUrl with an OkHttp client from OkClientFactory, which uses
     * 30-second timeouts. Request headers come from HeaderInterceptor, failures go to
     * UnauthorizedErrorHandler, and BASIC request logging goes to the verbose log under this
     * class's tag.
     */
    private InstantLocationApi createService(final String serverUrl) {
        if (restAdapter == null) {
            // A new adapter is built on every call; it is not kept in restAdapter
            final AndroidHelper adminTimestampStore = new AndroidHelper(context);
            final HeaderInterceptor interceptor = new HeaderInterceptor(adminTimestampStore, false);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final UnauthorizedErrorHandler errorHandler = new UnauthorizedErrorHandler(new NotificationHelper(context, notificationManager),
                    preferences, adminTimestampStore);
            return new RestAdapter.Builder()
                    .setEndpoint(serverUrl)
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String message) {
                            AppLogger.v(TAG, message);
                        }
                    })
                    .setClient(new OkClientFactory(context).createDefaultClient())
                    .setRequestInterceptor(interceptor)
                    .setErrorHandler(errorHandler)
                    .build()
                    .create(InstantLocationApi.class);
        }

        return restAdapter.create(InstantLocationApi.class);
    }

    /**
     * Returns false without touching service when no server URL is stored, so callers must check
     * the result before using service.
     */
    private boolean initService() {
        String serverUrl = Util.getServerUrl(context);
        if (serverUrl != null) {
            service = createService(serverUrl);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Send instant location to server
     */
    public boolean sendInstantLocation(InstantLocationRequest instantLocationRequest, boolean addToQueueOnFailure) {
        boolean success = false;
        // Wait before the second attempt, in milliseconds.
        long delay = 1000;
        if (!initService()) {
            AppLogger.w(TAG, "Server url is not set before get command!");
            return false;
        }

        // Makes two attempts (i = 1 and i = 2). A first failure sleeps 1000 ms. The doubled 2000
        // ms is never waited, because a second failure skips the sleep. Only RetrofitError is
        // caught, so any other exception leaves the method.
        for (int i = 1; i < 3; i++) {
            try {
                service.postLocationCommand(instantLocationRequest);
                // Reached only when the server call returned without error.
                preferences.setLastConnectionTime(System.currentTimeMillis());
                success = true;
                break;
            } catch (RetrofitError e) {
                // Network failures carry no response, so status and body are logged only when the
                // server actually answered.
                if (e.getResponse() != null) {
                    AppLogger.w(TAG, "status=" + e.getResponse().getStatus());
                    LogFileCollector logFileCollector = new LogFileCollector();
                    AppLogger.i(TAG, "retrofit response body: " + logFileCollector.readResponseBody(e.getResponse().getBody()));
                }
                if (i != 2) {
                    Util.sleepSafely(delay);
                    delay *= 2;
                }
            }
        }
        // A request that failed both attempts is stored under the current user name. With
        // addToQueueOnFailure false, the caller just gets false and the location is not kept.
        if (!success && addToQueueOnFailure) {
            AppLogger.i(TAG, "Cannot send instant location, add to queue.");
            // Built without a type, whereas updateInstantLocation queues its items as
            // UPDATE_LOCATION.
            BrisaRoItem brisaRoItem = new BrisaRoItem(instantLocationRequest);

            QueueStore qs = new QueueStore(context);
            qs.brisaRoQueue(preferences.getUserName()).pushItem(brisaRoItem);
        }
        return success;
    }

    /**
     * Send instant location to server
     */
    public boolean updateInstantLocation(InstantLocationRequest instantLocationRequest, boolean addToQueueOnFailure) {
        boolean success = false;
        long delay = 1000;
        if (!initService()) {
            AppLogger.w(TAG, "Server url is not set before get command!");
            return false;
        }

        for (int i = 1; i < 3; i++) {
            try {
                // Uses the same retry pattern as sendInstantLocation, but calls the
                // device-addressed endpoint, passing the request's UUID alongside the body.
                service.sendLocationToDevice(instantLocationRequest.getUuid(), instantLocationRequest);
                preferences.setLastConnectionTime(System.currentTimeMillis());
                success = true;
                break;
            } catch (RetrofitError e) {
                if (e.getResponse() != null) {
                    AppLogger.w(TAG, "status=" + e.getResponse().getStatus());
                    LogFileCollector logFileCollector = new LogFileCollector();
                    AppLogger.i(TAG, "retrofit response body: " + logFileCollector.readResponseBody(e.getResponse().getBody()));
                }
                if (i != 2) {
                    Util.sleepSafely(delay);
                    delay *= 2;
                }
            }
        }
        if (!success && addToQueueOnFailure) {
            AppLogger.i(TAG, "Cannot send instant location, add to queue.");
            // Tagged UPDATE_LOCATION, so the queued item differs from the untyped ones made by
            // sendInstantLocation.
            BrisaRoItem brisaRoItem = new BrisaRoItem(instantLocationRequest, BrisaRoItem.Type.UPDATE_LOCATION);

            QueueStore qs = new QueueStore(context);
            qs.brisaRoQueue(preferences.getUserName()).pushItem(brisaRoItem);
        }
        return success;
    }
}
