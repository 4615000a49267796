package com.lannomex.android.bormdm.app.activities;

import android.content.Intent;
import android.os.Bundle;

/**
 * The dashboard that ActivityNavigator opens once the device is enrolled: the basic dashboard.
 * Opened from the connection notification (extra "connectToServer"), it checks the connection to
 * the server at once, as if the user had asked.
 */
public class DashboardActivity extends BasicDashboardActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkConnectionIfAsked(getIntent());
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
