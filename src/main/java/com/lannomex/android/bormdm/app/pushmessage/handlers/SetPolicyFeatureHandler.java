/*
 * Replaces the default policy with one built from the payload's features array. After
 * applyPolicies(true), a Policy is built from that array, marked for the secondary profile when
 * the payload says so, stored with replaceDefaultPolicy, and applied again with
 * applyPolicies(true) before true is sent. A JSONException, such as one from a missing features
 * key, sends an error instead. resumeActivity follows both outcomes but is not reached for a null
 * payload.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.policy.Policy;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.policy2.PolicyManager;

public class SetPolicyFeatureHandler extends PushMessageHandler {
    private static final String TAG = "SetPolicyFeatureHandler";
    private PolicyManager policyManager;

    public SetPolicyFeatureHandler(Context context, PushMessage pushMessage) {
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
        } else {
            try {
                this.policyManager.applyPolicies(true);
                JSONArray jsonArray = data.getJSONArray("features");
                Policy policy = new Policy(this.context, jsonArray);
                // The has() check stops getBoolean from throwing on a missing key, so an absent
                // flag means false. A present value that cannot be read as a boolean still throws
                // and is caught below.
                boolean valid = data.has("isSecondaryProfile") && data.getBoolean("isSecondaryProfile");
                policy.setToSecondaryProfile(valid);

                this.policyManager.replaceDefaultPolicy(policy);
                this.policyManager.applyPolicies(true);
                this.sendResult(ResultJsonHelper.result(true));
            } catch (JSONException e) {
                AppLogger.exception(TAG, "Cannot parse json", e);
                this.sendResult(ResultJsonHelper.error(e.getMessage()));
            }

            this.policyManager.resumeActivity();
        }
    }
}
