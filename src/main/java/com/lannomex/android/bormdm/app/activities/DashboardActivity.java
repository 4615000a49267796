package com.lannomex.android.bormdm.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.deskcenter.mobile.R;
import com.lannomex.android.bormdm.app.PrefManager;

import java.util.Date;
import java.util.List;

import network.usage.NetworkUsageDatabase;
import network.usage.UsageSnapshot;

/**
 * The dashboard that ActivityNavigator opens once the device is enrolled: the basic dashboard.
 * Opened from the connection notification (extra "connectToServer"), it checks the connection to
 * the server at once, as if the user had asked. Its data usage button lets the user pick a date
 * range (CalendarPickerViewActivity) and shows the data the device used in it.
 */
public class DashboardActivity extends BasicDashboardActivity {

    private static final int REQUEST_USAGE_RANGE = 1338;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View usageButton = findViewById(R.id.dashboardDataUsageButton);
        usageButton.setVisibility(View.VISIBLE);
        usageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(DashboardActivity.this, CalendarPickerViewActivity.class), REQUEST_USAGE_RANGE);
            }
        });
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

    /** The picked range: every day from the first to the last one, the last one whole. */
    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != REQUEST_USAGE_RANGE || resultCode != Activity.RESULT_OK || intent == null) {
            return;
        }
        List<Date> range = (List<Date>) intent.getSerializableExtra("selectedDate");
        Date first = range.get(0);
        Date last = range.get(range.size() - 1);
        long mobile = 0;
        long wifi = 0;
        for (UsageSnapshot snapshot : new NetworkUsageDatabase(this).getSummaryBetween(first.getTime(),
                last.getTime() + 86400000L - 1, new PrefManager(this).getUserName())) {
            mobile += snapshot.getAltMobileSent() + snapshot.getAltMobileReceived();
            wifi += snapshot.getWifiSent() + snapshot.getWifiReceived();
        }
        TextView usage = findViewById(R.id.dashboardDataUsageTextView);
        usage.setText(getString(R.string.dashboard_data_usage_range, DateFormat.getDateFormat(this).format(first),
                DateFormat.getDateFormat(this).format(last), mobile / 1048576.0, wifi / 1048576.0));
        usage.setVisibility(View.VISIBLE);
    }
}
