package com.lannomex.android.bormdm.app.pushmessage;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import command.PushMessageManager;

import eventbus.EventBus;

import app.event.MessageEvent;

/**
 * Keeps the FCM registration token stored and sent to the server whenever Firebase issues a new
 * one, and hands the FCM messages to PushMessageManager once the user is unlocked (and below
 * Android 11), where MyFirebaseMsgServiceDirectBoot leaves them.
 */
public class MyFirebaseInstanceIdService extends FirebaseMessagingService {

    private PrefManager preferences;
    private AndroidHelper deviceRegistry;

    private void handleToken(String token) {
        if(preferences == null) {
            preferences = new PrefManager(this);
        }

        if (deviceRegistry == null) {
            deviceRegistry = new AndroidHelper(this);
        }

        // Read before the new token is stored, otherwise every token would look like a repeat.
        boolean isThisFirstToken = preferences.getRegistrationId().isEmpty();
        boolean isLoggedIn = preferences.isLoggedIn();

        AppLogger.info("MyFirebaseIdSrv", "onTokenRefresh, isThisFirstToken=" + isThisFirstToken +
                " isLoggedIn=" + isLoggedIn);

        // A logged-in agent getting its first token also needs a sync once the token reaches the
        // server.
        if(isLoggedIn && isThisFirstToken) {
            // Agent had no token but is already logged in: sync after sending the token.
            preferences.setSyncAfterSendGcmRegId(true);
        }

        // Store the new token and send it to the server.
        preferences.setRegistrationId(token);
        // The flag is set before sending, so it stays set if the send does not complete.
        preferences.setSendGcmRegId(true);
        deviceRegistry.sendGcmRegistrationId(token);
        // The event is posted only for the first token, not for later refreshes.
        if (isThisFirstToken) {
            // First token time.
            EventBus.getDefault().post(new MessageEvent(token));
        }
    }

    @Override
    public void onNewToken(String token) {
        AppLogger.info("MyFirebaseIdSrv", "onTokenRefresh, new token received");
        handleToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        new PushMessageManager(getApplicationContext())
                .handleDeviceCommand(message.getData().get("deviceCommand"), message.getData().get("type"));
    }
}
