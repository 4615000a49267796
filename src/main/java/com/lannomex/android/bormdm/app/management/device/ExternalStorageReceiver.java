package com.lannomex.android.bormdm.app.management.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AndroidHelper;

import app.devicepolicy.ExternalStorageManager;

/**
 * Broadcast receiver that makes sure external storage is unmounted as soon as it gets mounted if
 * it should be disabled.
 */
public class ExternalStorageReceiver extends BroadcastReceiver {

    private ExternalStorageManager mediaScanner;

    @Override
    public void onReceive(Context context, Intent intent) {
        AndroidHelper settingsStore = new AndroidHelper(context);
        if (!settingsStore.isAgentInactive()) {
            return;
        }

        // Acts only on mount events while the storage flag reports disabled. The manager is
        // created on first need and reused by this receiver instance.
        if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()) &&
                !ExternalStorageManager.getExternalStorageEnabled()) {
            if (mediaScanner == null) {
                mediaScanner = new ExternalStorageManager();
            }
            mediaScanner.unmountExternalStorage();
        }
    }
}
