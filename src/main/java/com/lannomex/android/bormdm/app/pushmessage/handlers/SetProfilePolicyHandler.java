/*
 * Replaces a group's profile policies with the ones listed in the payload. After
 * applyPolicies(true), it reads profile.policies, builds one Policy per entry from that entry's
 * policyId object and priority, and passes the list to replaceGroupPolicies under the payload's
 * groupId. Entries that fail to parse are logged and skipped, so a partly valid list replaces the
 * group's policies with only its valid entries. Every path after applyPolicies ends with
 * resumeActivity, including the early returns for a missing profile or policies field.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.policy.InvalidPolicyException;
import com.lannomex.android.bormdm.app.policy.Policy;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.policy2.PolicyManager;

public class SetProfilePolicyHandler extends PushMessageHandler {

    private static final String TAG = "SetProfilePolicyHandler";
    private PolicyManager policyManager;

    public SetProfilePolicyHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        this.policyManager = new PolicyManager(context);
    }

    public void setPolicyManager(PolicyManager policyManager) {
        this.policyManager = policyManager;
    }

    @Override
    public void run() {
        final JSONObject data = this.pushMessage.getData();

        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            this.sendResult(ResultJsonHelper.noData());
            return;
        }

        policyManager.applyPolicies(true);

        JSONObject profile;
        try {
            profile = data.getJSONObject("profile");
        } catch (JSONException e) {
            // applyPolicies(true) has already run, so resumeActivity is called before this return.
            this.sendResult(ResultJsonHelper.missingField("profile"));
            this.policyManager.resumeActivity();
            return;
        }

        // isNull is true both when the key is missing and when it holds JSON null, so both cases
        // send the missing-field result.
        if (profile.isNull("policies")) {
            this.sendResult(ResultJsonHelper.missingField("policies"));
            this.policyManager.resumeActivity();
            return;
        }

        final List<Policy> profilePolicies = new ArrayList<>();

        try {
            JSONArray policies = profile.getJSONArray("policies");
            boolean creationSuccess = false;
            // An absent groupId stays null and is used for every Policy built here and for the
            // replacement call.
            final String groupId = data.optString("groupId", null);
            final int length = policies.length();

            for (int i = 0; i < length; ++i) {
                try {
                    JSONObject employeePolicy = policies.getJSONObject(i);
                    JSONObject policyData = employeePolicy.getJSONObject("policyId");
                    int priority = employeePolicy.getInt("priority");
                    // Each entry should look like {"policyId": {...}, "priority": n}. For example,
                    // an entry with priority 2 gives a Policy labelled profile with priority 2 and
                    // this groupId.
                    profilePolicies.add(new Policy(policyData, "profile", priority, groupId));
                    creationSuccess = true;
                } catch (JSONException | ParseException | InvalidPolicyException pe) {
                    AppLogger.exception(TAG, "Cannot create policy, profile=" + profile, pe);
                }
            }

            // An empty policy list also counts as success
            if (!creationSuccess && length != 0) {
                creationSuccess = false;
            } else {
                creationSuccess = true;
            }

            if (creationSuccess) {
                policyManager.replaceGroupPolicies(profilePolicies, groupId);
            }
            this.sendResult(ResultJsonHelper.result(creationSuccess));
        } catch (JSONException e) {
            AppLogger.exception(TAG, "Cannot get 'policies", e);
            this.sendResult(ResultJsonHelper.error(e.getMessage()));
        }

        this.policyManager.resumeActivity();
    }
}
