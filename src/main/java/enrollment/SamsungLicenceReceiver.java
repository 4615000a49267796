/*
 * Receives licence status broadcasts. Only the exact status "success" triggers
 * SamsungActivationOps.activate, and a KnoxLicenseActivationEvent carrying the outcome is posted
 * either way.
 */
package enrollment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.event.KnoxLicenseActivationEvent;

import messaging.EventDispatcher;

public class SamsungLicenceReceiver extends BroadcastReceiver {
    private final SamsungActivationOps activation;

    public SamsungLicenceReceiver(Context context) {
        // One SamsungActivationOps is built per receiver and reused for each broadcast.
        activation = new SamsungActivationOps(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("SamsungLicenceReceiver", "onReceive: " + intent);
        boolean success = false;
        // A missing extra counts as failure, so the event is still posted, with false.
        String licenseStatus = intent.getStringExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS");
        if (licenseStatus != null && licenseStatus.equals("success")) {
            success = true;
            activation.activate();
        }

        EventDispatcher.getDefault().post(new KnoxLicenseActivationEvent(success));
    }
}
