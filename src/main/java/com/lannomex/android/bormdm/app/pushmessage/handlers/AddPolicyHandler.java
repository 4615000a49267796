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

/**
 * Adds one policy of the type named by "from" ("profile" or "user"). The policy is in "policy"
 * (or the data itself); without a "priority" it goes above the policies of its type.
 */
public class AddPolicyHandler extends PushMessageHandler {

    private static final String TAG = "AddPolicyHandler";
    private PolicyManager policyManager;

    public AddPolicyHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        this.policyManager = new PolicyManager(context);
    }

    public void setPolicyManager(PolicyManager policyManager) {
        this.policyManager = policyManager;
    }

    /** The policy JSON of an add or remove policy push. */
    static JSONObject policyJson(JSONObject data) {
        JSONObject policy = data.optJSONObject("policy");
        return policy != null ? policy : data;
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
        try {
            int priority = data.optInt("priority", policyManager.getMaxPriority(type) + 1);
            Policy policy = new Policy(policyJson(data), type, priority, data.optString("groupId", null));
            policyManager.addPolicy(policy);
            this.sendResult(ResultJsonHelper.result(true));
        } catch (JSONException | InvalidPolicyException | ParseException e) {
            AppLogger.exception(TAG, "Cannot parse json", e);
            this.sendResult(ResultJsonHelper.error(e.getMessage()));
        }
        this.policyManager.resumeActivity();
    }
}
