/*
 * Answers a push request for the apps that use the most memory, CPU or mobile data. run reads the
 * "type" field and asks a SamsungAppManager for up to MAX_APP_COUNT apps of that kind. It sends
 * back a success object holding the list, the device serial and the type. An unknown type gets an
 * error message result, and missing data gets a data-null failure. usageType is kept in a field so
 * that setResultJSON can echo it into the reply.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AndroidHelper;

import app.policy.SamsungAppManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppMostUsageHandler extends PushMessageHandler {

    public static final String APP_MEMORY_USAGE_TYPE = "memory";
    public static final String APP_CPU_USAGE_TYPE = "cpu";
    public static final String APP_DATA_USAGE_TYPE = "data";
    private static final String TAG = "AppMostUsageHandler";
    /**
     * Upper bound passed to all three usage queries.
     */
    private static final int MAX_APP_COUNT = 100;
    /**
     * Passed as true to the memory and CPU queries only; the data query takes no such flag.
     */
    private static final boolean SHOW_ALL_PROCESS = true;
    private SamsungAppManager samsungAppManager;
    private String usageType;

    public AppMostUsageHandler(Context context, PushMessage pushMessage){
        super(context,pushMessage);
    }
    @Override
    public void run() {
        JSONObject data = pushMessage.getData();
        if (data == null) {
            AppLogger.error(TAG, "Data cannot be null");
            sendResult(ResultJsonHelper.failDataNull());
            return;
        }
        // Keeps an instance injected through setSamsungAppManager and builds one only when none
        // was set.
        if (samsungAppManager == null) {
            samsungAppManager = new SamsungAppManager(context);
        }
        try {
            // getString throws JSONException when "type" is absent or null, so the catch below
            // sends that exception's message as an error result.
            usageType = data.getString("type");
            JSONArray appsArray = null;
            // Success is decided by this flag, not by appsArray, so a matched case is reported as
            // success whatever array the manager returns.
            boolean usageSelected = false;
            // The match is case sensitive: "cpu" takes the second case, while "CPU" matches none
            // and ends in the invalid-type error.
            switch (usageType) {
                case APP_MEMORY_USAGE_TYPE:
                    appsArray = samsungAppManager.getTopMemoryUsageApps(
                            MAX_APP_COUNT,
                            SHOW_ALL_PROCESS);
                    usageSelected = true;
                    break;
                case APP_CPU_USAGE_TYPE:
                    appsArray = samsungAppManager.getTopCpuUsageApps(
                            MAX_APP_COUNT,
                            SHOW_ALL_PROCESS);
                    usageSelected = true;
                    break;
                case APP_DATA_USAGE_TYPE:
                    appsArray = samsungAppManager.getTopDataUsageApps(
                            MAX_APP_COUNT);
                    usageSelected = true;
                    break;
            }
            if (usageSelected) {
                setResultJSON(appsArray);
            } else {
                sendResult(ResultJsonHelper.errorMessage(
                        "Invalid Usage Handler Type " + usageType));
            }
        } catch (JSONException e) {
            AppLogger.errorWithCause(TAG, "Cannot parse json", e);
            sendResult(ResultJsonHelper.errorMessage(e.getMessage()));
        }
    }

    /**
     * Builds {"status":"success","appList":array,"udid":serial,"type":usageType}; a JSONException
     * from put propagates to run's catch.
     */
    private void setResultJSON(JSONArray array) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("status", "success");
        json.put("appList", array);
        json.put("udid", new AndroidHelper(context).getDeviceSerial());
        json.put("type", usageType);
        sendResult(json);
    }

    /**
     * Takes effect only if called before run, because run creates a manager only when this field
     * is still null.
     */
    public void setSamsungAppManager(SamsungAppManager samsungAppManager) {
        this.samsungAppManager = samsungAppManager;
    }

}
