package com.lannomex.android.bormdm.app.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.BorSecureApp;
import com.lannomex.android.bormdm.app.PrefManager;

/**
 * The lost-mode screen: shows the administrator's message and the number to call, and keeps the
 * device in lock task mode until lost mode is turned off (DisablePelleTiaHandler finishes it).
 */
public class PelleTiaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefManager settings = new PrefManager(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        String description = settings.getPelleTiaDescription();
        String number = settings.getPelleTiaNumber();
        if (description != null) {
            layout.addView(text(description, 22));
        }
        if (number != null) {
            layout.addView(text(number, 18));
        }
        setContentView(layout);
    }

    private TextView text(String value, int sizeSp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((BorSecureApp) getApplication()).setCurrentActivity(this);
        try {
            startLockTask();
        } catch (RuntimeException e) {
            AppLogger.warn("PelleTiaActivity", "Cannot start lock task: " + e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        BorSecureApp app = (BorSecureApp) getApplication();
        if (app.getCurrentActivity() == this) {
            app.setCurrentActivity(null);
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Lost mode cannot be left from the device.
    }
}
