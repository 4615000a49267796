/*
 * Runs an agreement check on request and reports success. If any exception is thrown, it reports a
 * fixed error message instead, and the exception text goes only to the log.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.AppLogger;

import org.json.JSONObject;

import agreement.AgreementManager;

public class CheckAgreementHandler extends PushMessageHandler {
    private static final String TAG = "CheckAgreementHandler";
    public static final String UNEXPECTED_ERROR_MESSAGE = "Unexpected error while checking Agreement";
    private AgreementManager agreementManager;

    public CheckAgreementHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        // Built here, so the null check in run matters only if the field is later cleared.
        agreementManager = new AgreementManager(context);
    }

    @Override
    public void run() {
        JSONObject resultJson;
        try {
            if (agreementManager == null) {
                agreementManager = new AgreementManager(context);
            }
            agreementManager.checkAgreement();
            resultJson = ResultJsonHelper.resultFromFlag(true);
        } catch (Exception e) {
            AppLogger.warn(TAG, "Unexpected error: " + e.getMessage());
            resultJson  = ResultJsonHelper.errorMessage(UNEXPECTED_ERROR_MESSAGE);
        }
        sendResult(resultJson);
    }

}
