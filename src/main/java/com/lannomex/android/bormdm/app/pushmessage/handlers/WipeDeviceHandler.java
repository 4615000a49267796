/*
 * Carries out a device wipe request through DeviceManager.setRestrictionApplied. run reads the
 * optional external_wipe flag, queues a success result, then calls setRestrictionApplied with that
 * flag and the instance type from getInstanceTypeForAction. If the call returns false, the user
 * sees a notification and a toast. A second result is then sent, with status error and the
 * device-admin-not-active message.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.app.NotificationManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.deskcenter.mobile.R;

import app.devicepolicy.DeviceManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.push.ResultJsonHelper;

public class WipeDeviceHandler extends PushMessageHandler {
    /**
     * Message text sent in the error result when the wipe call fails.
     */
    public static final String MESSAGE_DEVICE_ADMIN_NOT_ACTIVE = "device admin is not active";
    private DeviceManager deviceManager;
    private static final String TAG = "WipeDeviceHandler";

    public WipeDeviceHandler(Context context, PushMessage pushMessageData) {
        super(context, pushMessageData);

        this.deviceManager = DeviceManagerFactory.getInstance().createDeviceManager(context);
    }

    private void displayWipeDataFailedNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationHelper notificationHelper = new NotificationHelper(context, notificationManager);
        notificationHelper.showDefaultNotification(R.string.wipe_device_notification_title,
                R.string.device_admin_not_active_message, R.drawable.ic_stat_notify);
    }

    /**
     * A JSONException while filling the object is only logged, and whatever was put so far is
     * returned.
     */
    private JSONObject getDeviceAdminNotActiveJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", "error");
            jsonObject.put("message", MESSAGE_DEVICE_ADMIN_NOT_ACTIVE);
        } catch (JSONException e) {
            AppLogger.warnWithCause(TAG, "JSONException", e);
        }
        return jsonObject;
    }

    @Override
    public void run() {
        boolean isExternalWipe = false;

        JSONObject messageData = pushMessage.getData();

        try {
            // An absent or non-boolean external_wipe leaves the flag false.
            if (messageData != null && messageData.has("external_wipe")) {
                isExternalWipe = messageData.getBoolean("external_wipe");
            }
        }  catch (JSONException ignore) { }

        // Success is queued before the wipe is attempted; a failure below adds an error result
        // after it.
        sendResult(ResultJsonHelper.resultFromFlag(true));
        boolean isOperationSuccessful = deviceManager.setRestrictionApplied(isExternalWipe, getInstanceTypeForAction());

        if (!isOperationSuccessful) {
            displayWipeDataFailedNotification();
            Util.showToast(context, context.getString(R.string.device_admin_not_active_message));
            sendResult(getDeviceAdminNotActiveJson());
        }
    }

    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }
}
