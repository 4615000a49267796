package com.lannomex.android.bormdm.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.deskcenter.mobile.R;
import com.lannomex.android.bormdm.app.policy.Policy;

import java.util.ArrayList;
import java.util.List;

import app.policy2.PolicyListAdapter;
import app.policy2.PolicyManager;

/**
 * Lists the policies on the device, grouped by type under a header row; a policy opens its
 * details. PolicyManager calls onResume when the policies change while the screen is shown.
 */
public class PolicyActivity extends base.BaseActivity {

    private ListView listView;
    private TextView emptyView;
    private final List<Policy> rows = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        listView = findViewById(android.R.id.list);
        emptyView = findViewById(R.id.empty);
        emptyView.setText(R.string.empty_policy_detail);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDetails(rows.get(position));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        rows.clear();
        List<Policy> policies = new ArrayList<>(PolicyManager.getPolicies());
        PolicyListAdapter adapter = new PolicyListAdapter(this, R.layout.policy_row, rows);
        String lastType = null;
        for (Policy policy : policies) {
            // A header row repeats the first policy of each type; the adapter shows its type.
            if (!policy.getType().equals(lastType)) {
                adapter.addHeaderPosition(rows.size());
                rows.add(policy);
                lastType = policy.getType();
            }
            rows.add(policy);
        }
        listView.setAdapter(adapter);
    }

    private void openDetails(Policy policy) {
        Intent intent = new Intent(this, PolicyDetailsActivity.class);
        intent.putExtra(PolicyDetailsActivity.EXTRA_POLICY_ID, policy.getPolicyId());
        intent.putExtra(PolicyDetailsActivity.EXTRA_POLICY_TYPE, policy.getType());
        startActivity(intent);
    }
}
