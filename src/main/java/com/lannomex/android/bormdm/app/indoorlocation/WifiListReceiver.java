/*
 * Handles a broadcast by reading the Wi-Fi scan results and routing them one of two ways.
 * onReceive builds a PermissionHelper and WifiManager, and only when checkLocation passes does it
 * read the scan list, obtain a DeviceStateReporter from DeviceManagerFactory and a PrefManager,
 * then call sendIndoorResult. If PrefManager holds an indoor location message id, the results are
 * turned into JSON, wrapped and queued as a push result; otherwise they go to the reporter's Wi-Fi
 * scan log. The fields are reassigned on every broadcast, and sendIndoorResult relies on them
 * being set first.
 */
package com.lannomex.android.bormdm.app.indoorlocation;

import app.push.PushResultClient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.pushmessage.result.InvalidPushResultException;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResult;

import app.permission.PermissionHelper;

import java.util.List;

import app.devicestate.DeviceStateReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiListReceiver extends BroadcastReceiver {
    private PrefManager deviceSettings;
    DeviceStateReporter scanReporter;
    List<ScanResult> scanResults;
    private WifiManager wifiManager;
    private PermissionHelper connectivityChecker;

    /**
     * Wraps the payload as {"status": "success", "payload": ...}; a JSONException is logged and
     * the wrapper is returned as filled so far.
     */
    private JSONObject wrapPayload(JSONObject payload) {
        JSONObject wrapper = new JSONObject();
        try {
            wrapper.put("status", "success");
            wrapper.put("payload", payload);
        } catch (JSONException e) {
            Log.wtf("WifiListReceiver", "JSONException", e);
        }
        return wrapper;
    }

    private void sendIndoorResult(Context context, String messageId) {
        if (messageId != null) {
            // Only send results if we have a messageId
            JSONObject results = scanReporter.buildWifiLogJson(scanResults);
            PushResultClient client = new PushResultClient(context, deviceSettings.getUserName());
            try {
                // Tags the result with the message id and type "indoor_request"; on
                // InvalidPushResultException the error is logged and nothing is queued.
                PushResult pushResult = new PushResult(messageId, "indoor_request",
                    wrapPayload(results));
                client.enqueue(pushResult);
            } catch (InvalidPushResultException e) {
                Log.e("WifiListReceiver", "sendIndoor: " + e);
            }
        } else {
            // Otherwise hand the scan results to the reporter
            scanReporter.logWifiScan(scanResults);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        connectivityChecker = new PermissionHelper(context);
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Only proceed when the location check passes
        if (connectivityChecker.checkLocation()) {
            this.scanResults = wifiManager.getScanResults();
            this.scanReporter = DeviceManagerFactory.getInstance().createAppManager(context);
            this.deviceSettings = new PrefManager(context);

            String messageId = this.deviceSettings.getIndoorLocationMessageId();
            this.sendIndoorResult(context, messageId);
        }
    }
}
