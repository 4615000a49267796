package com.lannomex.android.bormdm.app.livetracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns the timeout alarm broadcast into a TIMEOUT action sent to the service, which then stops
 * tracking.
 */
public class LiveTrackingTimeoutReceiver
        extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, LiveTrackingService.class);
        serviceIntent.setAction("com.lannomex.android.bormdm.app.LIVE_TRACKING_TIMEOUT");
        context.startService(serviceIntent);
    }
}
