package com.lannomex.android.bormdm.app.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.deskcenter.mobile.R;

import java.util.ArrayList;
import java.util.List;

import app.permission.PermissionHelper;
import app.permission.PermissionItem;
import app.permission.PermissionListAdapter;
import base.BaseActivity;
import enrollment.ActivityNavigator;

/**
 * Lists the permissions and special settings the agent needs, each marked granted or missing.
 * Tapping a missing one asks for it (or opens its settings page); the marks are refreshed when
 * the user comes back. Continue goes on to the dashboard.
 */
public class PermissionsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private PermissionHelper permissionHelper;
    private AndroidHelper androidHelper;
    private PermissionListAdapter adapter;
    private final List<PermissionItem> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        permissionHelper = new PermissionHelper(this);
        androidHelper = new AndroidHelper(this);
        items.addAll(permissionHelper.getPermissionItems());
        items.addAll(permissionHelper.getSettingsItems());

        ListView listView = findViewById(R.id.permissionsListView);
        adapter = new PermissionListAdapter(this, R.layout.permission_list_item, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        Button continueButton = findViewById(R.id.permissionsContinueButton);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ActivityNavigator(PermissionsActivity.this, new PrefManager(PermissionsActivity.this)).openDashboard();
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PermissionItem item = items.get(position);
        switch (item.getRequestCode()) {
            case 90:
                androidHelper.displayBatteryOptimizationDialog();
                break;
            case 70:
                androidHelper.displayUsageAccessForm();
                break;
            case 80:
                androidHelper.displayWriteSettingsForm();
                break;
            case 100:
                // Screen sharing is asked for when a session starts, not here.
                break;
            default:
                permissionHelper.requestForCode(item.getRequestCode());
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        adapter.notifyDataSetChanged();
    }
}
