/*
 * Extends the quick-support manager with one override that chooses the allowed location provider
 * by writing the legacy secure setting.
 */
package app.devicepolicy;

import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.lannomex.android.bormdm.app.AppLogger;

public class GpsDeviceManager extends QuickSupportDeviceManager {
    public GpsDeviceManager(Context context) {
        super(context);
    }

    @Override
    public boolean setLocationModeLegacy(boolean enabled) {
        try {
            // The whole value is replaced: true stores only "gps" and false stores only "network".
            // A failure, such as lacking permission to write secure settings, is logged and
            // returns false.
            Settings.Secure.putString(context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED,
                    enabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
            return true;
        } catch (Exception ex)
        {
            AppLogger.log("DeviceManagerHelper","Exception at setGps: " + ex.getMessage());
            return false;
        }
    }
}
