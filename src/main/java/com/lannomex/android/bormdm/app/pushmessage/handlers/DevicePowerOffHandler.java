/*
 * Powers off the device on request. powerOff builds a success object and starts a thread that
 * waits one second and then calls DeviceManager.powerOff. It returns at once, so run sends the
 * success result before the power-off is attempted. If powering off is not supported, that thread
 * sends a second, error result.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.ManagerFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.AppLogger;

import app.devicepolicy.DeviceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DevicePowerOffHandler extends PushMessageHandler {
    private static final String TAG = "DeviceRebootHandler";
    /**
     * Delay in milliseconds before powerOff is called.
     */
    public static final int REBOOT_WAIT_TIME = 1000;

    /**
     * Taken from ManagerFactory in the constructor; setDeviceManager replaces it.
     */
    private DeviceManager deviceManager;

    public DevicePowerOffHandler(Context context, PushMessage pushMessage){
        super(context, pushMessage);
        deviceManager = ManagerFactory.getInstance().getDeviceManager(context);
    }

    @Override
    public void run() {
        JSONObject resultJson = powerOff();
        sendResult(resultJson);
    }

    private JSONObject powerOff(){
        final JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("status", "success");
            resultJson.put("data", "Powering off...");
        } catch (JSONException e) {
            AppLogger.caughtException(TAG, "JSONException", e);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The wait runs on the worker thread, so the caller's success reply is not delayed
                // by it.
                Util.sleepSafely(REBOOT_WAIT_TIME);
                try {
                    deviceManager.powerOff();
                } catch (NotSupportedException e) {
                    AppLogger.warn(TAG, "powerOff is not supported for this device");
                    // This result follows the success result that run has already sent.
                    sendResult(ResultJsonHelper.errorMessage("Reboot is not supported for this device!"));
                }
            }
        }).start();
        return resultJson;
    }

    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }
}
