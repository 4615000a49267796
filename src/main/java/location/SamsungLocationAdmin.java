/*
 * Samsung location admin that switches GPS through the Knox LocationPolicy of the
 * EnterpriseDeviceManager, which is fetched once in the constructor. It always reports itself as
 * supported.
 */
package location;

import android.content.Context;

import com.lannomex.android.bormdm.app.KnoxManager;
import com.lannomex.android.bormdm.app.AppLogger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.location.LocationPolicy;

public class SamsungLocationAdmin extends LocationAdmin {

    private EnterpriseDeviceManager deviceManager;

    public SamsungLocationAdmin(Context context) {
        super(context);
        deviceManager = new KnoxManager(context).getEnterpriseDeviceManager();
    }

    @Override
    public boolean setGpsEnabled(boolean enabled) {
        boolean changed = false;

        LocationPolicy locationPolicy = deviceManager.getLocationPolicy();

        // The current permission is saved first so it can be put back after GPS is forced on or
        // off.
        boolean gpsStateChangeAllowed = false;
        try {
            gpsStateChangeAllowed = locationPolicy.isGPSStateChangeAllowed();
            // temporarily allow GPS state changes, then restore the previous setting
            locationPolicy.setGPSStateChangeAllowed(true);
            locationPolicy.startGPS(enabled);
            // The method's result comes from this restoring call, not from startGPS, so true means
            // the earlier permission was set back.
            changed = locationPolicy.setGPSStateChangeAllowed(gpsStateChangeAllowed);
        } catch (SecurityException e) {
            AppLogger.error("SamsungLocationAdmin", "SecurityException: " + e.getMessage());
        }
        return changed;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

}
