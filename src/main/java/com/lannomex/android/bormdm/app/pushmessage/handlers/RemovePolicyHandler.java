package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import org.json.JSONObject;

import app.policy2.PolicyManager;

/**
 * Removes the policies of the type named by "from" that match the given policy (by "_id" when it
 * has one); the pair of {@link AddPolicyHandler}.
 */
public class RemovePolicyHandler extends PushMessageHandler {

    private static final String TAG = "RemovePolicyHandler";
    private PolicyManager policyManager;

    public RemovePolicyHandler(Context context, PushMessage pushMessage) {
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
        String type = data.optString("from", null);
        if (type == null) {
            this.sendResult(ResultJsonHelper.missingField("from"));
            return;
        }

        this.policyManager.applyPolicies(true);
        policyManager.removeMatchingPolicies(AddPolicyHandler.policyJson(data), type);
        this.sendResult(ResultJsonHelper.result(true));
        this.policyManager.resumeActivity();
    }
}
