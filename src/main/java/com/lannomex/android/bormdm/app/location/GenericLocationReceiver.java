package com.lannomex.android.bormdm.app.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AdminTimestampStore;
import com.lannomex.android.bormdm.app.AppLogger;

import java.util.Date;

import location.DebugLogCollector;
import location.LocationIntentParser;

/**
 * The collector is created on first use and kept in this instance, which lives only for one
 * delivery when the receiver is declared in the manifest.
 */
public class GenericLocationReceiver
        extends BroadcastReceiver {
    private DebugLogCollector locationTracker;

    /**
     * Failures while checking or sending logs are logged and swallowed, so the location has
     * already been recorded when they occur.
     */
    private void reportIfEnabled(boolean enabled, Context context) {
        if (enabled) {
            try {
                new AdminTimestampStore(context).checkLogSendTimeBased(context, new Date().getTime());
            } catch (Exception e) {
                AppLogger.logError("GenericLocationReceiver", "Unexpected error: " + e.getMessage());
            }
        }
    }

    public void onReceive(Context context, Intent intent) {
        if (this.locationTracker == null) {
            this.locationTracker = new DebugLogCollector(context);
        }
        LocationIntentParser parser = new LocationIntentParser(intent.getExtras());
        this.locationTracker.recordLocation(parser.getLocationData());
        reportIfEnabled(parser.isReportEnabled(), context);
    }
}
