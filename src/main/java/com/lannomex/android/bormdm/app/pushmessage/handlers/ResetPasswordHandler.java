/*
 * Resets the device password from a push message. The payload's password and optional token are
 * passed to the device manager's setAppPermissionGranted, and its boolean return becomes the
 * result. A NotSupportedException counts as a false result and not an error, while any other
 * exception sends an error carrying that exception's message.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import org.json.JSONObject;

public class ResetPasswordHandler extends PushMessageHandler {
    private static final String TAG = "ResetPasswordHandler";

    public ResetPasswordHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
    }

    @Override
    public void run() {
        JSONObject data = this.pushMessage.getData();
        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            this.sendResult(ResultJsonHelper.noData());
        } else {
            try {
                String password = data.optString("password");
                // The token is null when the key is absent; a missing password is not rejected
                // here.
                String id = data.optString("token", null);

                boolean result;
                try {
                    result = DeviceManagerFactory.getInstance().getDeviceManager(this.context).setAppPermissionGranted(password, id);
                } catch (NotSupportedException e) {
                    AppLogger.exception(TAG, "NotSupportedException at reset password", e);
                    result = false;
                }

                this.sendResult(ResultJsonHelper.result(result));

            } catch (Exception e) {
                AppLogger.exception(TAG, "Exception at TextMessageStatusHandler", e);
                this.sendResult(ResultJsonHelper.error(e.getMessage()));
            }

        }
    }
}
