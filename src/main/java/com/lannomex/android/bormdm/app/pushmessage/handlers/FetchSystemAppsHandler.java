/*
 * Sends the device's system app list, up to MAX_ITEMS entries, together with the device serial.
 * appManager comes from ManagerFactory unless it was injected. An exception while fetching or
 * sending is only logged, and no result is sent in that case.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.ManagerFactory;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AndroidHelper;

import app.policy.AppManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchSystemAppsHandler extends PushMessageHandler {

    private static final String TAG = "FetchSystemAppsHandler";
    /**
     * Upper bound passed to getSystemApps.
     */
    private static final int MAX_ITEMS = 1000;
    private AppManager appManager;

    public FetchSystemAppsHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
    }

    private JSONObject createResultJson(JSONArray appArray) {
        final JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("status", "success");
            // The list goes under "payload", with "status" and "udid" beside it.
            resultJson.put("payload", appArray);
            resultJson.put("udid",
                    new AndroidHelper(context).getDeviceSerial());
        } catch (JSONException e) {
            // A JSONException is only logged, and the object is returned however far it was
            // filled.
            AppLogger.caughtException(TAG, "JSONException", e);
        }
        return resultJson;
    }

    @Override
    public void run() {
        // An injected manager is kept; the factory is asked only when none was set.
        if (appManager == null) {
            appManager = ManagerFactory.getInstance().getAppManager(context);
        }
        try {
            JSONArray appArray = appManager.getSystemApps(MAX_ITEMS);
            sendResult(createResultJson(appArray));
        } catch (Exception e) {
            AppLogger.failure(TAG,
                    "Exception at FetchSystemAppsHandler");
        }
    }

    public void setAppManager(AppManager appManager) {
        this.appManager = appManager;
    }
}
