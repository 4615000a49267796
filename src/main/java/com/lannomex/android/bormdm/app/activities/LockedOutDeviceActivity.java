package com.lannomex.android.bormdm.app.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.deskcenter.mobile.R;

import base.BaseActivity;

/**
 * Shown while the administrator keeps the device locked out: it holds the screen in lock task
 * mode and cannot be left with back. With the extra "hasPassword" the user may unlock with the
 * kiosk unlock password; otherwise only the server unlocks it (UnlockDeviceHandler calls
 * releaseLockTask and the device manager finishes this screen).
 */
public class LockedOutDeviceActivity extends BaseActivity implements View.OnClickListener {

    private PrefManager prefs;
    private EditText passwordEditText;
    private Button unlockButton;
    private TextView messageTextView;
    private boolean inLockTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locked_out_device);
        prefs = new PrefManager(this);
        passwordEditText = findViewById(R.id.lockedOutPasswordEditText);
        unlockButton = findViewById(R.id.lockedOutUnlockButton);
        messageTextView = findViewById(R.id.lockedOutMessageTextView);
        unlockButton.setOnClickListener(this);

        boolean hasPassword = getIntent().getBooleanExtra("hasPassword", false)
                && !TextUtils.isEmpty(prefs.getKioskUnlockPassword());
        passwordEditText.setVisibility(hasPassword ? View.VISIBLE : View.GONE);
        unlockButton.setVisibility(hasPassword ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!inLockTask) {
            try {
                startLockTask();
                inLockTask = true;
            } catch (RuntimeException e) {
                AppLogger.warn("LockedOutDeviceActivity", "Cannot start lock task: " + e.getMessage());
            }
        }
    }

    /** Leaves lock task mode, so the screen can be closed. */
    public void releaseLockTask() {
        if (!inLockTask) return;
        try {
            stopLockTask();
        } catch (RuntimeException e) {
            AppLogger.warn("LockedOutDeviceActivity", "Cannot stop lock task: " + e.getMessage());
        }
        inLockTask = false;
    }

    @Override
    public void onClick(View view) {
        if (view != unlockButton) return;
        String expected = prefs.getKioskUnlockPassword();
        String typed = passwordEditText.getText().toString().trim();
        if (TextUtils.isEmpty(expected) || !expected.equals(typed)) {
            messageTextView.setText(R.string.error);
            passwordEditText.setText("");
            return;
        }
        AppLogger.info("LockedOutDeviceActivity", "unlocked with the kiosk password");
        prefs.setLockedOutDevice(false);
        releaseLockTask();
        DeviceManagerFactory.getInstance().createDeviceManager(this).unlockDeviceKiosk();
        finish();
    }

    @Override
    public void onBackPressed() {
        // The device stays locked out until it is unlocked.
    }
}
