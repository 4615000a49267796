/*
 * Logs the device out of management when a push message asks for it, then reopens enrollment. run
 * replies true first, clears the first-time-no-user flag, undoes kiosk lock settings through
 * checkKiosk, calls AndroidHelper.logout, and finally launches EnrollmentActivity. The success
 * reply goes out before any of this work, so a failure in a later step is not reported back.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import app.policy2.PolicyManager;

import app.devicepolicy.DeviceManager;

public class LogoutHandler extends PushMessageHandler {

    private static final String TAG = "LogoutHandler";
    private PreferenceStore prefManager;
    private AndroidHelper androidHelper;

    public LogoutHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        this.androidHelper = new AndroidHelper(this.context);
        this.prefManager = new PreferenceStore(this.context);
    }

    /**
     * Runs only when the device manager reports screen-lock support. It removes kiosk-type policy
     * features, clears the passcode and, on Android 9 (P) and later, resets the password quality
     * to unspecified. A NotSupportedException from any step is logged and skips the steps after
     * it.
     */
    public void checkKiosk() {
        DeviceManager manager = DeviceManagerFactory.getInstance().getDeviceManager(this.context);

        if (manager.isScreenLockSupported()) {
            try {
                PolicyManager.removeFeaturesOfType("samsung_kiosk_mode");

                manager.clearPasscode();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    manager.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                }
            } catch (NotSupportedException e) {
                AppLogger.warn(TAG, "Device does not support KioskMode");
            }
        }
    }

    @Override
    public void run() {
        AppLogger.debug(TAG, "run: start logout process.");
        this.sendResult(ResultJsonHelper.result(true));

        this.prefManager.setFirstTimeNoUser(false);

        this.checkKiosk();

        this.androidHelper.logout(false, false, true);
        final Intent intent = new Intent(this.context, EnrollmentActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context and not from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.getApplicationContext().startActivity(intent);
    }
}
