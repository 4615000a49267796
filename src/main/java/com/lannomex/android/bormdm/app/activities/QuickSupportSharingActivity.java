package com.lannomex.android.bormdm.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.quicksupport.QuickSupportParams;
import com.lannomex.android.bormdm.app.quicksupport.ScreenShareService;

/**
 * Asks the user to allow screen sharing for quick support; with consent the sharing service is
 * started with the session parameters, then this screen closes.
 */
public class QuickSupportSharingActivity extends Activity {
    private static final int REQUEST_SCREEN_CAPTURE = 156;

    private QuickSupportParams params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = (QuickSupportParams) getIntent().getSerializableExtra(ScreenShareService.EXTRA_PARAMS);
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (manager == null) {
            AppLogger.warn("QuickSupportSharing", "Screen capture is not available");
            finish();
            return;
        }
        if (savedInstanceState == null) {
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCREEN_CAPTURE && resultCode == RESULT_OK && data != null) {
            Intent service = new Intent(this, ScreenShareService.class);
            service.setAction(ScreenShareService.ACTION_START);
            service.putExtra(ScreenShareService.EXTRA_PARAMS, params);
            service.putExtra(ScreenShareService.EXTRA_RESULT_CODE, resultCode);
            service.putExtra(ScreenShareService.EXTRA_RESULT_DATA, data);
            startService(service);
        } else if (requestCode == REQUEST_SCREEN_CAPTURE) {
            AppLogger.info("QuickSupportSharing", "Screen sharing was not allowed");
        }
        finish();
    }
}
