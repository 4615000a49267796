/*
 * Reports whether the Samsung Knox license is active. On Samsung devices it tries to activate the
 * license when the admin is active, the license is inactive and Knox is supported. It then waits
 * ten seconds and reports true or false from the license state, setting the stored try count to 1
 * on success. Devices from other manufacturers get false at once, and any exception becomes a
 * fixed error message.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;
import android.os.Build;

import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.AdminFlags;
import com.lannomex.android.bormdm.app.KnoxManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.AppLogger;

import org.json.JSONObject;

public class CheckSamsungKnoxApiHandler extends PushMessageHandler {
    /**
     * Ten seconds, in milliseconds, for Util.sleepSafely.
     */
    private static final int WAIT_TIME_TO_ACTIVATE_LICENSE = 10000; // 10 sec

    private static final String TAG = "CheckSamsungKnoxApiHandler";
    public static final String UNEXPECTED_ERROR_MESSAGE = "Unexpected error while checking Samsung Knox Api";
    private KnoxManager samsungHelper;
    private PreferenceStore prefManager;
    private AdminFlags deviceRegistrationController;

    public CheckSamsungKnoxApiHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        samsungHelper = new KnoxManager(context);
        deviceRegistrationController = new AdminFlags(context);
        prefManager = new PreferenceStore(context);
    }

    @Override
    public void run() {
        JSONObject resultJson;
        try {
            // Compared case sensitively against lowercase "samsung".
            if (Build.MANUFACTURER.equals("samsung")) {
                if (deviceRegistrationController == null) {
                    deviceRegistrationController = new AdminFlags(context);
                }
                if (samsungHelper == null) {
                    samsungHelper = new KnoxManager(context);
                }
                // Activation is started only when all three conditions hold.
                if (deviceRegistrationController.isAdminActive() && !samsungHelper.isLicenseActive() && KnoxManager.isKnoxSupported()) {
                    samsungHelper.activateLicense();
                }
                // The wait happens even when no activation was started, and it blocks the thread
                // running this handler for ten seconds.
                Util.sleepSafely(WAIT_TIME_TO_ACTIVATE_LICENSE);
                if (samsungHelper.isLicenseActive()) {
                    // The try count is written only when the license turns out to be active.
                    prefManager.setSamsungFeaturesTryCount(1);
                    resultJson = ResultJsonHelper.resultFromFlag(true);
                } else {
                    resultJson = ResultJsonHelper.resultFromFlag(false);
                }
            } else {
                resultJson = ResultJsonHelper.resultFromFlag(false);
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Unexpected error: " + e.getMessage());
            resultJson = ResultJsonHelper.errorMessage(UNEXPECTED_ERROR_MESSAGE);
        }
        sendResult(resultJson);
    }
}
