/*
 * Installs the payload as the device's default policy. The policy manager enters applying mode
 * with applyPolicies(true), the JSON is parsed into a Policy labelled default with priority 1 and
 * stored with setPolicy, and then true is sent. A JSONException, InvalidPolicyException or
 * ParseException sends an error with the exception's message. resumeActivity runs after both
 * outcomes but not when the payload is null.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.policy.InvalidPolicyException;
import com.lannomex.android.bormdm.app.policy.Policy;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import app.policy2.PolicyManager;

public class SetDefaultPolicyHandler extends PushMessageHandler {
    private static final String TAG = "SetDefaultPolicyHandler";
    private PolicyManager policyManager;

    public SetDefaultPolicyHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        this.policyManager = new PolicyManager(context);
    }

    public void setPolicyManager(PolicyManager policyManager) {
        this.policyManager = policyManager;
    }

    @Override
    public void run() {
        JSONObject data = this.pushMessage.getData();
        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            this.sendResult(ResultJsonHelper.noData());
            // Returning here skips resumeActivity, which matches the rest of the method because
            // applyPolicies(true) has not run yet.
            return;
        } else {
            try {
                this.policyManager.applyPolicies(true);
                // The policy is built before setPolicy, so a parse failure leaves the stored
                // policy unchanged and goes straight to the catch.
                Policy policy = new Policy(data, "default", 1);

                policyManager.setPolicy(policy);

                this.sendResult(ResultJsonHelper.result(true));
            } catch (JSONException | InvalidPolicyException | ParseException e) {
                AppLogger.exception(TAG, "Cannot parse json", e);
                this.sendResult(ResultJsonHelper.error(e.getMessage()));
            }
        }

        this.policyManager.resumeActivity();
    }
}
