package com.lannomex.android.bormdm.app.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.lannomex.android.bormdm.app.AdminTimestampStore;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.PreferenceStore;

import app.devicepolicy.DeviceManager;

import location.LocationAdmin;

public class LocationProviderStateReceiver extends BroadcastReceiver
{
    private AdminTimestampStore appService;
    private LocationAdmin locationStateHandler;
    private PreferenceStore settings;
    private LocationManager locationManager;

    /**
     * Runs for every broadcast before the action is checked, and any exception is logged instead
     * of stopping onReceive.
     */
    private void resetLocationService(Context context)
    {
        try
        {
            if (this.appService == null) {
                this.appService = new AdminTimestampStore(context);
            }
            this.appService.ensureAlwaysRunningService(false);
        }
        catch (Exception e)
        {
            AppLogger.error("LocationProviderStateRec", "Unexpected error: " + e.getMessage());
        }
    }

    private void startLocationServiceIfEnabled(Context context, boolean enabled)
    {
        if (enabled) {
            try
            {
                if (this.appService == null) {
                    this.appService = new AdminTimestampStore(context);
                }
                this.appService.sendLogsIfNeeded();
            }
            catch (Exception e)
            {
                AppLogger.error("LocationProviderStateRec", "Unexpected error: " + e.getMessage());
            }
        }
    }

    public void onReceive(Context context, Intent intent)
    {
        resetLocationService(context);
        if ((intent != null) && ("android.location.PROVIDERS_CHANGED".equals(intent.getAction())))
        {
            // The handling below continues only when the agent reports inactive; otherwise it
            // returns here.
            if (!new AdminTimestampStore(context).isAgentInactive()) {
                return;
            }
            if (this.locationManager == null) {
                this.locationManager = ((LocationManager)context.getSystemService("location"));
            }
            if (this.locationStateHandler == null) {
                this.locationStateHandler = DeviceManagerFactory.getInstance().createLocationManager(context);
            }
            if (this.settings == null) {
                this.settings = new PreferenceStore(context);
            }
            // Nothing is handled when the GPS flag preference is set.
            if (this.settings.isLocationGpsFlag()) {
                return;
            }
            boolean gpsEnabled = this.locationManager.isProviderEnabled("gps");
            boolean isNetworkEnabled = this.locationManager.isProviderEnabled("network");
            // ExtraState is read twice, and each comparison stands on its own. A value other than
            // 0 or 2 makes both flags false.
            boolean isLockTasksEnabled = DeviceManager.getExtraState() == 2;
            boolean isLockTasksDisabled = DeviceManager.getExtraState() == 0;
            boolean warnNetworkOff = this.settings.isWarnNetworkLocationOff();
            // Logs are sent if at least one provider, GPS or network, is enabled.
            startLocationServiceIfEnabled(context, (gpsEnabled) || (isNetworkEnabled));
            this.locationStateHandler.handleProviderStateChange(gpsEnabled, isNetworkEnabled, isLockTasksEnabled, warnNetworkOff, isLockTasksDisabled);
        }
    }
}
