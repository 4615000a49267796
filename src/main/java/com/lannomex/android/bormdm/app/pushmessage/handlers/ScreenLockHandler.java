/*
 * Locks the screen on request through the ScreenLockManager that DeviceManagerFactory provides,
 * and turns the manager's string reply into a result.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import app.screenlock.ScreenLockManager;

public class ScreenLockHandler extends PushMessageHandler {
    private ScreenLockManager screenLockManager;

    public ScreenLockHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        this.screenLockManager = DeviceManagerFactory.getInstance().getScreenLockManager(context);
    }

    /**
     * Replaces the manager obtained in the constructor, for instance with a test double.
     */
    public void setScreenLockManager(ScreenLockManager screenLockManager) {
        this.screenLockManager = screenLockManager;
    }

    @Override
    public void run() {
        // The reply "okay" becomes a true result, any other string is sent back as the error text,
        // and null becomes a false result.
        String res = this.screenLockManager.lockScreen(this.getInstanceTypeForAction());
        if (res != null) {
            if (res.equals("okay")) {
                this.sendResult(ResultJsonHelper.result(true));
            } else {
                this.sendResult(ResultJsonHelper.error(res));
            }
        } else {
            this.sendResult(ResultJsonHelper.result(false));
        }

    }
}
