/*
 * Saves pushed update-alert settings (version, period, type and an optional url) into an
 * UpdateAlertHandler, then dispatches it. The handler reports success, a data-null failure or the
 * JSON parse error. The UpdateAlertHandler comes from DeviceManagerFactory.createBluetoothManager
 * unless setUpdateVersionManager replaces it.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import org.json.JSONException;
import org.json.JSONObject;

import app.push.ResultJsonHelper;

import app.policy.UpdateAlertHandler;

public class UpdateVersionHandler extends PushMessageHandler {
    private UpdateAlertHandler updateVersionManager;
    private static final String TAG = "UpdateVersionHandler";

    public UpdateVersionHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);

        DeviceManagerFactory defaultDeviceManagerFactory = DeviceManagerFactory.getInstance();
        this.updateVersionManager = defaultDeviceManagerFactory.createBluetoothManager(context);
    }

    @Override
    public void run() {
        JSONObject data = pushMessage.getData();

        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            sendResult(ResultJsonHelper.failDataNull());
            return;
        }

        try {
            // version, period and type are required ints; if any is missing or not an int, the
            // JSONException skips saving and dispatch and its message becomes the error result.
            int version = data.getInt("version");
            int period = data.getInt("period");
            int type = data.getInt("type");
            String url = "";

            // url is optional and stays an empty string when absent.
            if (data.has("url")) {
                url = data.getString("url");
            }
            updateVersionManager.saveSettings(version, period, url, type);
            updateVersionManager.dispatch();

            sendResult(ResultJsonHelper.resultFromFlag(true));
        } catch (JSONException ex) {
            AppLogger.errorWithCause(TAG, "Cannot parse json: ", ex);
            sendResult(ResultJsonHelper.errorMessage(ex.getMessage()));
        }
    }

    public void setUpdateVersionManager(UpdateAlertHandler updateVersionManager) {
        this.updateVersionManager = updateVersionManager;
    }
}
