/*
 * Handles a push that announces a new text message by asking a separate messaging app to fetch its
 * messages. If that app is missing, an error result is sent, the device vibrates, and a
 * notification asks the user to install the app. If the app is installed and a user is logged in,
 * a targeted broadcast asks the app's receiver for messages, and a true result follows. When no
 * user is logged in, nothing is broadcast and no result is sent.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.deskcenter.mobile.R;

public class NewTextMessageHandler extends PushMessageHandler {
    private static final String TEXT_MESSAGE_REQUEST_ACTION = "bormdm.intent.action.TEXT_MESSAGE_REQUEST";
    public static final String TEXT_MESSAGE_REQUEST_PERMISSION = "com.lannomex.android.bormdm.RECEIVE_TEXT_MESSAGE_REQUEST";
    private static final String TAG = "NewTextMessageHandler";
    private PreferenceStore prefManager;
    private AndroidHelper androidHelper;
    private NotificationHelper notificationHelper;

    public NewTextMessageHandler(Context context, PushMessage msg) {
        super(context, msg);
        this.prefManager = new PreferenceStore(context);
        this.androidHelper = new AndroidHelper(context);
        // "notification" is the value of Context.NOTIFICATION_SERVICE, so this returns the system
        // NotificationManager.
        this.notificationHelper = new NotificationHelper(context, (NotificationManager) context.getSystemService("notification"));
    }

    /**
     * Takes every collaborator from the caller instead of building them, so tests can pass in
     * mocks.
     */
    public NewTextMessageHandler(Context context, PushMessage msg, PreferenceStore prefManager, AndroidHelper androidHelper, NotificationHelper notificationHelper) {
        super(context, msg);
        this.prefManager = prefManager;
        this.androidHelper = androidHelper;
        this.notificationHelper = notificationHelper;
    }

    public void setPrefManager(PreferenceStore prefManager) {
        this.prefManager = prefManager;
    }

    private void broadcastTextMessagesRequest(Context context) {
        Intent intent = new Intent(TEXT_MESSAGE_REQUEST_ACTION);
        // setClassName makes the intent explicit, so only this one receiver in the messaging
        // package gets it. Passing a permission to sendBroadcast delivers the intent only if that
        // receiver holds TEXT_MESSAGE_REQUEST_PERMISSION.
        intent.setClassName("com.deskcenter.mobile.messaging", "com.lannomex.android.bormessaging.receiver.RequestMessagesReceiver");
        context.sendBroadcast(intent, TEXT_MESSAGE_REQUEST_PERMISSION);
    }

    @Override
    public void run() {
        if (!this.androidHelper.isMessagingAppInstalled()) {
            this.sendResult(ResultJsonHelper.error("MobiVisor messaging is not installed"));
            this.androidHelper.vibrate();
            // When device admin is inactive, the notification carries a market intent for the
            // messaging package, so tapping it opens the store listing. When admin is active, a
            // plain notification with the same texts is shown.
            if (!DeviceManagerFactory.getInstance().getDeviceManager(this.context).isDeviceAdminActive()) {
                Intent marketIntent = this.androidHelper.createMarketIntent("com.deskcenter.mobile.messaging");
                this.notificationHelper.showActivityNotificationFromResources(marketIntent, 6, R.string.messaging_not_installed, R.string.messaging_install_to_view_message, R.drawable.ic_stat_new_message);
            } else {
                this.notificationHelper.showDefaultNotification(R.string.messaging_not_installed, R.string.messaging_install_to_view_message, R.drawable.ic_stat_new_message);
            }

        } else {
            if (this.prefManager.isLoggedIn()) {
                this.broadcastTextMessagesRequest(this.context);
                AppLogger.debug(TAG, "text message requested.");
                this.sendResult(ResultJsonHelper.result(true));
            } else {
                // This branch only logs, so the sender gets no result for this message.
                AppLogger.debug(TAG, "text message requested but not logged in");
            }

        }
    }
}
