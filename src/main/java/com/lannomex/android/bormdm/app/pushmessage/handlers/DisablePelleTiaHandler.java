/*
 * Turns off the PelleTia feature on request. After checking that the message has data, it resets
 * the stored PelleTia settings and marks them to be sent. It tells the PelleTia client, on a
 * background thread, that the feature is off. If the app's current activity is a PelleTiaActivity,
 * it leaves lock task mode, reapplies policies a second later and finishes that activity. Success
 * is reported without waiting for the network or UI steps.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lannomex.android.bormdm.app.BorSecureApp;
import com.lannomex.android.bormdm.app.activities.PelleTiaActivity;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.AppLogger;

import org.json.JSONObject;

import app.policy2.PolicyManager;
import app.pelletia.PelleTiaClient;

public class DisablePelleTiaHandler extends PushMessageHandler {
    private static final String TAG = "DisablePelleTiaHandler";
    private PreferenceStore prefManager;

    public DisablePelleTiaHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        prefManager = new PreferenceStore(context);
    }

    private void removeConfigs() {
        // Stores "-1" as the password, clears the number and description, and marks the settings
        // as needing to be sent.
        prefManager.setPelleTiaPassword("-1");
        prefManager.setPelleTiaNumber(null);
        prefManager.setPelleTiaDescription(null);
        prefManager.setPelleTiaNeedsToBeSent(true);
    }

    @Override
    public void run() {
        // Only the presence of data is checked; its contents are not read.
        if (pushMessage.getData() == null) {
            AppLogger.error(TAG, "Data can not be null");
            sendResult(ResultJsonHelper.failDataNull());
            return;
        }
        removeConfigs();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The status update runs on its own thread, so run does not wait for it.
                new PelleTiaClient(context).updatePelleTiaStatus(false);
            }
        }).start();

        // The application context must be a BorSecureApp, or this cast throws ClassCastException.
        Activity activity = ((BorSecureApp) (context.getApplicationContext()))
                .getCurrentActivity();
        // Both UI tasks are queued in this order, so stopLockTask runs before finish.
        closeLockTaskAndApplyPolicies(activity);
        // Built once the UI work is queued, which may not have run yet when the result is sent.
        JSONObject resultJson = ResultJsonHelper.resultFromFlag(true);
        finishActivity(activity);
        sendResult(resultJson);
    }

    /**
     * Only a PelleTiaActivity is affected; a null current activity or any other activity is left
     * alone.
     */
    private void closeLockTaskAndApplyPolicies(Activity a) {
        if (a != null) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The type is checked on the UI thread, just before lock task mode is stopped.
                    if (a instanceof PelleTiaActivity) {
                        a.stopLockTask();
                        // apply policies one second after leaving lock task mode
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the main looper once the delay has passed.
                                new PolicyManager(context).applyPolicies(false);
                            }
                        }, 1000);
                    }
                }
            });
        }
    }

    /**
     * Only a PelleTiaActivity is finished; null or any other activity is left alone.
     */
    private void finishActivity(Activity a) {
        if (a != null) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (a instanceof PelleTiaActivity) {
                        a.finish();
                    }
                }
            });

        }
    }

    public void setPrefManager(PreferenceStore prefManager) {
        this.prefManager = prefManager;
    }
}
