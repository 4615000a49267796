package com.lannomex.android.bormdm.app.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.deskcenter.mobile.R;
import com.lannomex.android.bormdm.app.BorSecureApp;
import com.lannomex.android.bormdm.app.services.RingDeviceService;

/**
 * Shown over the lock screen while the device rings (RingDeviceService); its button stops the
 * ringing.
 */
public class RingDeviceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView title = new TextView(this);
        title.setText(R.string.ring_device_service_content);
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);
        layout.addView(title);
        Button stop = new Button(this);
        stop.setText(R.string.ring_device_stop);
        stop.setOnClickListener(v -> {
            RingDeviceService.stopRinging(this);
            finish();
        });
        layout.addView(stop);
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((BorSecureApp) getApplication()).setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        BorSecureApp app = (BorSecureApp) getApplication();
        if (app.getCurrentActivity() == this) {
            app.setCurrentActivity(null);
        }
        super.onPause();
    }
}
