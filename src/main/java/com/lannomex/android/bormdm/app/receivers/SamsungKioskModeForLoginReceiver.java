/*
 * Reacts to the kiosk-mode result broadcast. When the result reports status 0, it opens
 * EnrollmentActivity in a new task and then asks the device manager to add this app's own package
 * to the Wi-Fi whitelist. The manager comes from DeviceManagerFactory on first use and is cached
 * on this receiver instance.
 */
package com.lannomex.android.bormdm.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

import app.devicepolicy.DeviceManager;

import java.util.Collections;

public class SamsungKioskModeForLoginReceiver extends BroadcastReceiver {
    private DeviceManager managementService;

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.samsung.android.knox.intent.action.ENABLE_KIOSK_MODE_RESULT".equals(intent.getAction())){
            // A missing result extra reads as 100, so only an explicit 0 continues; any other
            // status does nothing.
            int status = intent.getIntExtra("com.samsung.android.knox.intent.extra.KIOSK_RESULT", 100);
            if (status == 0) {
                Intent startActivityIntent = new Intent(context, EnrollmentActivity.class);
                // Starting an activity from a receiver's Context, which is not an Activity,
                // requires FLAG_ACTIVITY_NEW_TASK.
                startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startActivityIntent);

                if (managementService == null) {
                    managementService = DeviceManagerFactory.getInstance().getDeviceManager(context);
                }

                try {
                    managementService.addWifiWhitelist(Collections.singletonList(context.getPackageName()));
                } catch (NotSupportedException e) {
                    AppLogger.warn("SamsungKioskModeForLoginReceiver", "NotSupportedException : " + e.getMessage());
                }
            }
        }
    }
}
