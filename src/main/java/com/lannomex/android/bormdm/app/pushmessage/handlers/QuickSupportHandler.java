package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.quicksupport.QuickSupportParams;

import org.json.JSONObject;

import app.devicepolicy.DeviceManager;

/**
 * Starts or stops remote support screen sharing. "start" (default true) says which; the rest of
 * the data are the session parameters.
 */
public class QuickSupportHandler extends PushMessageHandler {
    private static final String TAG = "QuickSupportHandler";
    private DeviceManager deviceManager;

    public QuickSupportHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        deviceManager = DeviceManagerFactory.getInstance().createDeviceManager(context);
    }

    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    @Override
    public void run() {
        JSONObject data = pushMessage.getData();
        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            sendResult(ResultJsonHelper.noData());
            return;
        }
        try {
            deviceManager.setScreenSharing(data.optBoolean("start", true), new QuickSupportParams(data));
            sendResult(ResultJsonHelper.result(true));
        } catch (NotSupportedException e) {
            sendResult(ResultJsonHelper.failNotApplicable());
        }
    }
}
