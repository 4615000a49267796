package com.lannomex.android.bormdm.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.deskcenter.mobile.R;

/**
 * The dashboard that ActivityNavigator opens once the device is enrolled: the basic dashboard,
 * plus buttons to the policies and the app catalogue.
 * Opened from the connection notification (extra "connectToServer"), it checks the connection to
 * the server at once, as if the user had asked.
 */
public class DashboardActivity extends BasicDashboardActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showButton(R.id.dashboardPoliciesButton, PolicyActivity.class);
        showButton(R.id.dashboardCatalogButton, CatalogActivity.class);
        checkConnectionIfAsked(getIntent());
    }

    private void showButton(int id, final Class<?> screen) {
        View button = findViewById(id);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DashboardActivity.this, screen));
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        checkConnectionIfAsked(intent);
    }

    private void checkConnectionIfAsked(Intent intent) {
        if (intent != null && intent.getBooleanExtra("connectToServer", false)) {
            intent.removeExtra("connectToServer");
            startConnectionCheck(true);
        }
    }
}
