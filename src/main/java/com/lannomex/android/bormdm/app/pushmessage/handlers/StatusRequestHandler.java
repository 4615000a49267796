/*
 * Answers a status request push by collecting device state properties, packing them into a JSON
 * object with a success status, and sending it back through sendResult. run first makes sure a
 * state reporter exists. It then sends the report either on the calling thread in managed mode or
 * on a new background thread. After starting the report it triggers a time-based log send check
 * and resumes downloads that were suspended for network reasons.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import app.policy.AppManager;
import app.policy.AppManagerHelper;

import app.devicestate.DeviceProperty;
import app.devicestate.DeviceStateReporter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusRequestHandler extends PushMessageHandler {

    private static final String TAG = "StatusRequestHandler";

    /**
     * Created lazily in run from the factory unless a setter supplied it; the two helper fields
     * below follow the same rule.
     */
    private DeviceStateReporter deviceStateReporter;

    private AppManagerHelper appManagerHelper;

    private AndroidHelper androidHelper;

    public StatusRequestHandler(Context c, PushMessage pushMessage) {
        super(c, pushMessage);
    }

    /**
     * Builds {"status":"success","payload":{key:value,...}} with one payload entry per property;
     * an empty list gives an empty payload object.
     */
    private JSONObject createStatusJson(ArrayList<DeviceProperty> attribs){
        JSONObject rootNode = new JSONObject();
        JSONObject payloadNode = new JSONObject();
        try {
            rootNode.put("status", "success");

            for(DeviceProperty attrib : attribs){
                // JSONObject.put replaces an existing key, so when two properties share a key the
                // later one wins.
                payloadNode.put(attrib.getKey(), attrib.getValue());
            }

            rootNode.put("payload", payloadNode);
        } catch (JSONException e) {
            // The root is still returned after a failure, possibly without its payload node.
            AppLogger.logVerboseException(TAG, "JSONException", e);
        }
        return rootNode;
    }

    private void sendDeviceReport(){
        ArrayList<DeviceProperty> attribs = deviceStateReporter.buildDeviceStateItems(true);
        JSONObject reportObject = createStatusJson(attribs);

        sendResult(reportObject);
    }

    @Override
    public void run() {

        if (deviceStateReporter == null) {
            deviceStateReporter = DeviceManagerFactory.getInstance().createDeviceStateReporter(context);
        }

        // In managed mode the report is sent before run continues; otherwise run goes on at once
        // while the report is built on its own thread, so the steps below can overlap with it.
        if (Util.isManagedMode()){
            sendDeviceReport();
        }else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendDeviceReport();
                }
            }).start();
        }

        if (androidHelper == null) {
            androidHelper = new AndroidHelper(context);
        }

        androidHelper.checkLogSendTimeBased(context, System.currentTimeMillis());

        if (appManagerHelper == null) {
            appManagerHelper = new AppManagerHelper(new AppManager(context), context);
        }

        if (appManagerHelper.hasNetworkSuspendedDownloads()) {
            appManagerHelper.resumeDownloads();
        }
    }

    /**
     * Setters take effect only when called before run, since run creates a collaborator only while
     * its field is still null.
     */
    public void setAppManagerHelper(AppManagerHelper helper) {
        this.appManagerHelper = helper;
    }

    public void setDeviceStateReporter(DeviceStateReporter reporter) {
        this.deviceStateReporter = reporter;
    }

    public void setAndroidHelper(AndroidHelper androidHelper) {
        this.androidHelper = androidHelper;
    }
}
