package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import org.json.JSONObject;

import app.policy2.PolicyManager;

/**
 * A policy was changed on the server: the stored policy with the same "_id" is rebuilt from the
 * new JSON, keeping its type, priority and group. A policy this device does not hold is left
 * alone.
 */
public class PolicyUpdateHandler extends PushMessageHandler {

    private static final String TAG = "PolicyUpdateHandler";
    private PolicyManager policyManager;

    public PolicyUpdateHandler(Context context, PushMessage pushMessage) {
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
            return;
        }
        JSONObject policy = AddPolicyHandler.policyJson(data);
        String policyId = policy.optString("_id", data.optString("policyId", null));
        if (policyId == null) {
            this.sendResult(ResultJsonHelper.missingField("_id"));
            return;
        }

        this.policyManager.applyPolicies(true);
        if (policyManager.hasPolicyId(policyId)) {
            policyManager.updatePolicy(policyId, policy);
            this.sendResult(ResultJsonHelper.result(true));
        } else {
            AppLogger.info(TAG, "Policy is not on this device: " + policyId);
            this.sendResult(ResultJsonHelper.successMessage("Policy is not applied on this device."));
        }
        this.policyManager.resumeActivity();
    }
}
