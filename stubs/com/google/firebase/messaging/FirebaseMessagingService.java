// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served). As on a device, a
// message reaches the app's own subclass: either as a start intent with the action
// ACTION_MESSAGING_EVENT and the data pairs as string extras, or through deliver(), which is how a
// host without Play services (the start program) hands a push message to the agent.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Map;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    public void onDeletedMessages() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra(EXTRA_TOKEN));
            } else {
                Bundle extras = intent.getExtras();
                onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Lets the stand-in attach the context a new service instance runs in. */
    private void attach(Context context) {
        attachBaseContext(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    private static <T extends FirebaseMessagingService> T create(Context context, Class<T> serviceClass) {
        try {
            T service = serviceClass.getDeclaredConstructor().newInstance();
            ((FirebaseMessagingService) service).attach(context);
            service.onCreate();
            return service;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + serviceClass.getName(), e);
        }
    }

    /**
     * Hands one data message to a new instance of the given service, on the calling thread, as
     * the Play services push client would; the service is destroyed afterwards.
     */
    public static void deliver(Context context, Class<? extends FirebaseMessagingService> serviceClass,
                               Map<String, String> data) {
        FirebaseMessagingService service = create(context, serviceClass);
        try {
            service.onMessageReceived(new RemoteMessage(data));
        } finally {
            service.onDestroy();
        }
    }

    /** Hands a new registration token to the given service, as Firebase does on token refresh. */
    public static void deliverNewToken(Context context, Class<? extends FirebaseMessagingService> serviceClass,
                                       String token) {
        FirebaseMessagingService service = create(context, serviceClass);
        try {
            service.onNewToken(token);
        } finally {
            service.onDestroy();
        }
    }
}
