/*
 * When this screen opens, it records that the device is the parent of a work profile and hides the
 * sync indicator. It then sends a "stop_service" action to the always-running service and closes
 * itself and its task right away. On resume it registers itself as the application's current
 * activity.
 */
package com.lannomex.android.bormdm.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.lannomex.android.bormdm.app.services.AlwaysRunningService;
import com.deskcenter.mobile.R;

public class ActivityParentPmFinal extends Activity {
    protected BorSecureApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (BorSecureApp) getApplicationContext();

        PrefManager prefManager = new PrefManager(this);
        prefManager.setParentOfWorkProfile(true);
        AndroidHelper helper = new AndroidHelper(this);
        helper.stopShowingSync();
        setContentView(R.layout.activity_parent_pm_final);

        Intent serviceIntent = new Intent(this, AlwaysRunningService.class);
        serviceIntent.setAction("stop_service");
        // The service is started through the foreground-compatible helper with an action telling
        // it to stop rather than run.
        Util.startForegroundServiceCompat(ActivityParentPmFinal.this, serviceIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, also removes the task from recents; finishAffinity below runs
            // on all versions.
            finishAndRemoveTask();
        }
        finishAffinity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.setCurrentActivity(this);
    }
}
