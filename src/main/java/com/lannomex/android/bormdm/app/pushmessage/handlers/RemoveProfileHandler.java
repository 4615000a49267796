/*
 * Removes a group's profile policies on request by replacing that group's policy list with an
 * empty one. The policy manager is first put into applying mode with applyPolicies(true), then the
 * replacement is made, a true result is sent, and resumeActivity is called last. Only a missing
 * payload produces a different reply.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import java.util.ArrayList;

import org.json.JSONObject;

import app.policy2.PolicyManager;

public class RemoveProfileHandler extends PushMessageHandler {

    private static final String TAG = "RemoveProfileHandler";
    private PolicyManager policyManager;

    public RemoveProfileHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        this.policyManager = new PolicyManager(context);
    }

    @Override
    public void run() {
        final JSONObject data = this.pushMessage.getData();

        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            this.sendResult(ResultJsonHelper.noData());
            return;
        }

        // Passing null as the fallback means an absent groupId reaches replaceGroupPolicies as
        // null and is not turned into an empty string.
        final String groupId = data.optString("groupId", null);

        this.policyManager.applyPolicies(true);

        // An empty list removes the group's profile policies
        this.policyManager.replaceGroupPolicies(new ArrayList<>(), groupId);

        this.sendResult(ResultJsonHelper.result(true));
        this.policyManager.resumeActivity();
    }

    public void setPolicyManager(PolicyManager policyManager) {
        this.policyManager = policyManager;
    }
}
