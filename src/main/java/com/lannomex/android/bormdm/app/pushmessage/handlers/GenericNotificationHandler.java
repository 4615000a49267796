package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import org.json.JSONObject;

/**
 * Shows the "title" and "message" of the push as a notification. Each push gets its own
 * notification id (from its message id), so one does not replace another.
 */
public class GenericNotificationHandler extends PushMessageHandler {
    private static final String TAG = "GenericNotificationHandler";
    private NotificationHelper notificationHelper;

    public GenericNotificationHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        this.notificationHelper = new NotificationHelper(context);
    }

    public void setNotificationHelper(NotificationHelper notificationHelper) {
        this.notificationHelper = notificationHelper;
    }

    @Override
    public void run() {
        JSONObject data = pushMessage.getData();
        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            sendResult(ResultJsonHelper.noData());
            return;
        }
        String message = data.optString("message", null);
        if (message == null) {
            sendResult(ResultJsonHelper.missingField("message"));
            return;
        }
        String title = data.optString("title", "");
        notificationHelper.showNotification(pushMessage.getId().hashCode(), title, message,
                android.R.drawable.ic_dialog_info);
        sendResult(ResultJsonHelper.result(true));
    }
}
