package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import org.json.JSONObject;

import app.devicepolicy.DeviceManager;

/**
 * Tears the kiosk down and opens it again. The kiosk device managers hold the refresh under the
 * name setScreenCaptureDisabled2; its flag ("hardReset", default false) makes them reapply every
 * policy instead of only the stored kiosk policy.
 */
public class RefreshKioskHandler extends PushMessageHandler {
    private DeviceManager deviceManager;

    public RefreshKioskHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        deviceManager = DeviceManagerFactory.getInstance().createDeviceManager(context);
    }

    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    @Override
    public void run() {
        JSONObject data = pushMessage.getData();
        boolean hardReset = data != null && data.optBoolean("hardReset", false);
        try {
            deviceManager.setScreenCaptureDisabled2(hardReset);
            sendResult(ResultJsonHelper.result(true));
        } catch (NotSupportedException e) {
            sendResult(ResultJsonHelper.failNotApplicable());
        }
    }
}
