package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import app.screenlock.ScreenLockManager;

/**
 * Makes the user set a new screen lock password, through the screen lock manager of the device.
 */
public class EnforcePasswordChangeHandler extends PushMessageHandler {
    private ScreenLockManager screenLockManager;

    public EnforcePasswordChangeHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        this.screenLockManager = DeviceManagerFactory.getInstance().createScreenLockManager(context);
    }

    public void setScreenLockManager(ScreenLockManager screenLockManager) {
        this.screenLockManager = screenLockManager;
    }

    @Override
    public void run() {
        try {
            this.sendResult(ResultJsonHelper.result(this.screenLockManager.enforcePasswordChange()));
        } catch (NotSupportedException e) {
            this.sendResult(ResultJsonHelper.failNotApplicable());
        }
    }
}
