/*
 * Releases a kiosk lock on a push command. It asks the current locked-out screen to leave lock
 * task mode on the UI thread, unlocks the kiosk through the device manager, and schedules policies
 * to be reapplied on the main thread 2000 ms later. Success is sent immediately, before the UI
 * release or the policy reapply has run.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lannomex.android.bormdm.app.BorSecureApp;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.activities.LockedOutDeviceActivity;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import app.devicepolicy.DeviceManager;

import app.policy2.PolicyManager;

public class UnlockDeviceHandler extends PushMessageHandler {

    private static final String TAG = "UnlockDeviceHandler";

    private DeviceManager deviceManager;

    public UnlockDeviceHandler(Context context, PushMessage message) {
        super(context, message);
        init();
    }

    private void init(){
        deviceManager = DeviceManagerFactory.getInstance().createDeviceManager(context);
    }

    @Override
    public void run() {
        closeLockTaskIfNecessary();

        deviceManager.unlockDeviceKiosk();
        // The delayed task runs on the main looper, so policies are reapplied after run has
        // already returned and reported success.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                new PolicyManager(context).applyPolicies(false);
            }
        }, 2000);

        sendResult(ResultJsonHelper.resultFromFlag(true));
    }

    /**
     * Does nothing when the application has no current activity or that activity is not a
     * LockedOutDeviceActivity.
     */
    private void closeLockTaskIfNecessary(){
        final Activity currentActivity = ((BorSecureApp)context.getApplicationContext()).getCurrentActivity();
        if(currentActivity != null){
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(currentActivity instanceof LockedOutDeviceActivity){
                        ((LockedOutDeviceActivity)currentActivity).releaseLockTask();
                    }
                }
            });
        }
    }

    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }
}
