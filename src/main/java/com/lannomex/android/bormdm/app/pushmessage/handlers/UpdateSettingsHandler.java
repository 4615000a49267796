/*
 * Handles a settings-refresh push: reads an optional sendApps flag, starts
 * SettingsManager.fetchAsync with it and reports success.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;
import android.util.Log;

import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import enrollment.SettingsManager;

import org.json.JSONObject;

import app.push.ResultJsonHelper;

public class UpdateSettingsHandler extends PushMessageHandler {
    private static final String TAG = "UpdateSettingsHandler";
    private SettingsManager settingsManager;

    @Override
    public void run() {
        // Lazily created so setSettingsManager can inject one before run.
        if (settingsManager == null) {
            settingsManager = new SettingsManager(context);
        }

        boolean sendApps = false;

        try {
            JSONObject data = pushMessage.getData();
            // An absent or non-boolean sendApps leaves the flag false; the error is only logged.
            if (data != null && data.has("sendApps")) {
                sendApps = data.getBoolean("sendApps");
            }
        } catch (Exception ex) {
            Log.e(TAG, "run: ", ex);
        }

        settingsManager.fetchAsync(sendApps);
        // Success is reported as soon as fetchAsync returns; the fetch's outcome is not checked
        // here.
        sendResult(ResultJsonHelper.resultFromFlag(true));
    }

    public UpdateSettingsHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
    }

    public void setSettingsManager(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }
}
