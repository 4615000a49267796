package com.lannomex.android.bormdm.app.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

/**
 * A brightness written to the system setting takes effect only when a window applies it: this
 * invisible activity sets its window to the new brightness ("brightness_value", 0.0-1.0) and
 * closes.
 */
public class DummyBrightnessActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float brightness = getIntent().getFloatExtra("brightness_value", -1f);
        if (brightness >= 0f) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.screenBrightness = Math.min(1f, brightness);
            getWindow().setAttributes(params);
        }
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, 500);
    }
}
