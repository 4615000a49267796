package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import org.json.JSONObject;

import app.pelletia.PelleTiaClient;

/**
 * Turns lost mode on: stores its password, phone number and description, tells the server that
 * lost mode is on and opens the lost mode screen through the app manager. The pair of
 * {@link DisablePelleTiaHandler}.
 */
public class EnablePelleTiaHandler extends PushMessageHandler {
    private static final String TAG = "EnablePelleTiaHandler";
    private PreferenceStore prefManager;

    public EnablePelleTiaHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        prefManager = new PreferenceStore(context);
    }

    /**
     * The password is what unlocks the screen on the device; "-1" would mean lost mode is off, so
     * a missing password is refused.
     */
    private void storeConfigs(String password, String number, String description) {
        prefManager.setPelleTiaPassword(password);
        prefManager.setPelleTiaNumber(number);
        prefManager.setPelleTiaDescription(description);
        prefManager.setPelleTiaNeedsToBeSent(true);
    }

    @Override
    public void run() {
        JSONObject data = pushMessage.getData();
        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            sendResult(ResultJsonHelper.failDataNull());
            return;
        }
        String password = data.optString("password", null);
        if (password == null || password.isEmpty() || "-1".equals(password)) {
            sendResult(ResultJsonHelper.failFieldNull("password"));
            return;
        }
        storeConfigs(password, data.optString("number", null), data.optString("description", null));

        new Thread(new Runnable() {
            @Override
            public void run() {
                // As in the disable handler, the status update runs on its own thread and its
                // outcome is not reported; the needs-to-be-sent flag stays set until it succeeds.
                new PelleTiaClient(context).updatePelleTiaStatus(true);
            }
        }).start();

        DeviceManagerFactory.getInstance().getAppManager(context).setPelleTia();
        sendResult(ResultJsonHelper.resultFromFlag(true));
    }

    public void setPrefManager(PreferenceStore prefManager) {
        this.prefManager = prefManager;
    }
}
