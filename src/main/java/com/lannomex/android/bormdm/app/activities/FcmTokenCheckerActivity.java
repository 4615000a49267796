package com.lannomex.android.bormdm.app.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;
import com.deskcenter.mobile.R;

import base.BaseActivity;
import enrollment.ActivityNavigator;
import enrollment.FcmEnroller;

/**
 * Checks that the agent has a push (FCM) registration and fetches one when it has none; FcmEnroller
 * reports back through handleRefreshResult. With a registration the user goes on to the
 * dashboard or the login screen; without one the screen says so and offers a retry.
 */
public class FcmTokenCheckerActivity extends BaseActivity implements View.OnClickListener {

    private TextView statusTextView;
    private ProgressBar progressBar;
    private Button retryButton;
    private PrefManager prefs;
    private FcmEnroller fcmEnroller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fcm_token_checker);
        statusTextView = findViewById(R.id.fcmTokenStatusTextView);
        progressBar = findViewById(R.id.fcmTokenProgressBar);
        retryButton = findViewById(R.id.fcmTokenRetryButton);
        retryButton.setOnClickListener(this);

        prefs = new PrefManager(this);
        fcmEnroller = new FcmEnroller(this);
        fcmEnroller.setActivity(this);
        checkToken();
    }

    private void checkToken() {
        retryButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        statusTextView.setText(R.string.synchronizing);
        if (prefs.getRegistrationId().isEmpty()) {
            fcmEnroller.enroll();
        } else {
            handleRefreshResult(true);
        }
    }

    /**
     * Told by FcmEnroller whether push registration could be set up.
     */
    public void handleRefreshResult(boolean success) {
        AppLogger.info("FcmTokenCheckerActivity", "push registration result: " + success);
        progressBar.setVisibility(View.GONE);
        if (!success) {
            statusTextView.setText(R.string.google_play_services_not_up_to_date_description);
            retryButton.setVisibility(View.VISIBLE);
            return;
        }
        ActivityNavigator navigator = new ActivityNavigator(this, prefs);
        if (navigator.shouldLockDevice()) {
            navigator.openDashboard();
        } else {
            navigator.openEnrollment();
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view == retryButton) {
            checkToken();
        }
    }
}
