package com.lannomex.android.bormdm.app.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.deskcenter.mobile.R;
import com.lannomex.android.bormdm.app.policy.Criterion;
import com.lannomex.android.bormdm.app.policy.Feature;
import com.lannomex.android.bormdm.app.policy.Policy;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.policy.ui.KioskAdapter;
import app.policy.ui.PolicyAdapter;
import app.policy.ui.PolicyItem;
import app.policy.ui.PolicyRowBuilder;
import app.policy.ui.PolicyViolationsAdapter;
import app.policy.ui.ViolationDetailAdapter;
import app.policy2.PolicyManager;

/**
 * Shows the features and criteria of one policy, found by id, or by type for the "default" and
 * "always" policies that have none. The "violations" feature opens the list of violations (and
 * each one its causes, actions and notices); the Samsung kiosk feature opens its settings. Back
 * returns to the policy. PolicyManager calls onResume when the policies change.
 */
public class PolicyDetailsActivity extends base.BaseActivity {

    public static final String EXTRA_POLICY_ID = "policyId";
    public static final String EXTRA_POLICY_TYPE = "policyType";

    private ListView listView;
    /** 0: the policy, 1: its violations or kiosk settings, 2: one violation. */
    private int depth = 0;
    private List<String> violationJsons = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        listView = findViewById(android.R.id.list);
        TextView emptyView = findViewById(R.id.empty);
        emptyView.setText(R.string.empty_policy_detail);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRowClicked(parent.getAdapter().getItem(position), position);
            }
        });
    }

    private void onRowClicked(Object row, int position) {
        PolicyRowBuilder builder = new PolicyRowBuilder(this);
        if (depth == 0 && row instanceof PolicyItem && ((PolicyItem) row).getFeature() != null) {
            Feature feature = ((PolicyItem) row).getFeature();
            if ("violations".equals(feature.getType())) {
                showViolations(feature);
            } else if ("samsung_kiosk_mode".equals(feature.getType())) {
                depth = 1;
                listView.setAdapter(new KioskAdapter(this, R.layout.kiosk_detail_row,
                        builder.buildPolicyRows(String.valueOf(feature.getValue()))));
            }
        } else if (depth == 1 && position < violationJsons.size()) {
            depth = 2;
            listView.setAdapter(new ViolationDetailAdapter(this, R.layout.violation_detail_row,
                    builder.buildViolationRows(violationJsons.get(position))));
        }
    }

    private void showViolations(Feature feature) {
        violationJsons = new ArrayList<>();
        List<String> names = new ArrayList<>();
        Object value = feature.getValue();
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                String json = String.valueOf(item);
                violationJsons.add(json);
                names.add(violationName(json));
            }
        }
        depth = 1;
        listView.setAdapter(new PolicyViolationsAdapter(this, R.layout.policy_violation_row, names));
    }

    /** The violation's name, or its text when it is not a JSON object. */
    private static String violationName(String json) {
        try {
            return new JSONObject(json).optString("name", json);
        } catch (org.json.JSONException e) {
            return json;
        }
    }

    @Override
    public void onBackPressed() {
        if (depth > 0) {
            onResume();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        depth = 0;
        violationJsons = new ArrayList<>();
        Policy policy = findPolicy(getIntent().getStringExtra(EXTRA_POLICY_ID),
                getIntent().getStringExtra(EXTRA_POLICY_TYPE));
        List<PolicyItem> items = new ArrayList<>();
        PolicyAdapter adapter = new PolicyAdapter(this, R.layout.policy_detail_row, items);
        if (policy != null) {
            setTitle(policy.getName());
            List<Feature> features = policy.getFeatures();
            if (!features.isEmpty()) {
                // The header row repeats the first item; the adapter shows the section title.
                adapter.markHeader(items.size());
                items.add(new PolicyItem(features.get(0)));
                for (Feature feature : features) {
                    items.add(new PolicyItem(feature));
                }
            }
            List<Criterion> criteria = policy.getCriteria();
            if (!criteria.isEmpty()) {
                adapter.markHeader(items.size());
                items.add(new PolicyItem(criteria.get(0)));
                for (Criterion criterion : criteria) {
                    items.add(new PolicyItem(criterion));
                }
            }
        }
        listView.setAdapter(adapter);
    }

    private static Policy findPolicy(String policyId, String type) {
        List<Policy> policies = new ArrayList<>(PolicyManager.getPolicies());
        for (Policy policy : policies) {
            if (policyId != null ? policyId.equals(policy.getPolicyId())
                    : policy.getPolicyId() == null && policy.getType().equals(type)) {
                return policy;
            }
        }
        return null;
    }
}
