package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

/**
 * Indoor location: starts a Wi-Fi scan. The message id is stored so WifiListReceiver answers this
 * push with the scan results when the scan is done; the message itself leaves the queue here.
 */
public class IndoorHandler extends PushMessageHandler {
    private static final String TAG = "IndoorHandler";
    private PreferenceStore prefManager;

    public IndoorHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        prefManager = new PreferenceStore(context);
    }

    @Override
    public void run() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            AppLogger.warn(TAG, "Wi-Fi is off, cannot scan");
            sendResult(ResultJsonHelper.error("Wi-Fi is disabled."));
            return;
        }
        prefManager.setIndoorLocationMessageId(pushMessage.getId());
        if (wifiManager.startScan()) {
            deletePushMessage();
        } else {
            prefManager.setIndoorLocationMessageId(null);
            sendResult(ResultJsonHelper.error("Wi-Fi scan could not be started."));
        }
    }

    public void setPrefManager(PreferenceStore prefManager) {
        this.prefManager = prefManager;
    }
}
