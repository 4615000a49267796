package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import org.json.JSONObject;

import app.devicepolicy.DeviceManager;

/**
 * Locks the device into the locked-out kiosk screen; the pair of {@link UnlockDeviceHandler}.
 * "showMessage" (default true) is handed to the device manager.
 */
public class LockDeviceHandler extends PushMessageHandler {

    private static final String TAG = "LockDeviceHandler";

    private DeviceManager deviceManager;

    public LockDeviceHandler(Context context, PushMessage message) {
        super(context, message);
        init();
    }

    private void init() {
        deviceManager = DeviceManagerFactory.getInstance().createDeviceManager(context);
    }

    @Override
    public void run() {
        JSONObject data = pushMessage.getData();
        boolean showMessage = data == null || data.optBoolean("showMessage", true);
        deviceManager.lockDeviceWithKiosk(showMessage);
        sendResult(ResultJsonHelper.resultFromFlag(true));
    }

    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }
}
