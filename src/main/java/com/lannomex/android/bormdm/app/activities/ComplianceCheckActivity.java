package com.lannomex.android.bormdm.app.activities;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.deskcenter.mobile.R;
import com.lannomex.android.bormdm.app.PrefManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.compliance.ComplianceAdapter;
import app.compliance.ComplianceItem;

/**
 * Tells the user why the device is not compliant (agreement, password, OS version, as the stored
 * compliance status says) while the policy hides apps; the button leads to the first fix.
 */
public class ComplianceCheckActivity extends base.BaseActivity {

    private ListView listView;
    private Button actionButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compliance);
        listView = findViewById(android.R.id.list);
        actionButton = findViewById(R.id.rowActionButton);
        TextView description = findViewById(R.id.description);
        description.setText(R.string.management_info_long_compliance);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JSONObject status;
        try {
            status = new JSONObject(new PrefManager(this).getComplianceStatus());
        } catch (JSONException | NullPointerException e) {
            status = new JSONObject();
        }
        final boolean agreementSigned = status.optBoolean("agreement_signed", true);
        final boolean passwordSufficient = status.optBoolean("password_sufficient", true)
                && status.optBoolean("parent_password_sufficient", true);
        boolean osCompliant = status.optBoolean("osVersion", true);

        List<ComplianceItem> items = new ArrayList<>();
        if (!agreementSigned) {
            items.add(new ComplianceItem(getString(R.string.licence_agreement), getString(R.string.agreement_message), items.size()));
        }
        if (!passwordSufficient) {
            items.add(new ComplianceItem(getString(R.string.management_short_info_compliance),
                    getString(R.string.management_info_long_compliance), items.size()));
        }
        if (!osCompliant) {
            items.add(new ComplianceItem(getString(R.string.osNotCompliant), "", items.size()));
        }
        listView.setAdapter(new ComplianceAdapter(this, items));

        actionButton.setText(R.string.answer_ok);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!passwordSufficient) {
                    Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if (!agreementSigned) {
                    startActivity(new Intent(ComplianceCheckActivity.this, AgreementActivity.class));
                } else {
                    finish();
                }
            }
        });
        if (items.isEmpty()) {
            finish();
        }
    }
}
