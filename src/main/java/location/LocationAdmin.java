package location;

import android.content.Context;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.location.GsmCellInfo;

/**
 * Location providers as the agent sees and drives them. A plain app can read the providers and
 * the serving cell but cannot switch GPS; the subclasses for device owners, system apps and Knox
 * can.
 */
public class LocationAdmin {
    private static final String TAG = "LocationAdmin";
    protected final Context context;

    public LocationAdmin(Context context) {
        this.context = context;
    }

    /** Whether this admin can switch GPS. */
    public boolean isSupported() {
        return false;
    }

    /** Turns GPS on or off; false when it cannot. */
    public boolean setGpsEnabled(boolean enabled) {
        return false;
    }

    public boolean isProviderEnabled(String provider) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            return locationManager != null && locationManager.isProviderEnabled(provider);
        } catch (IllegalArgumentException | SecurityException e) {
            return false;
        }
    }

    /**
     * Location kept on (true) as the policy demands, or released; false when this admin cannot
     * switch it.
     */
    public boolean applyEncryption(boolean enforce) {
        return isSupported() && setGpsEnabled(enforce);
    }

    /**
     * The serving GSM cell (cell id, country and network code, area code); null when the phone
     * does not tell (no SIM, no permission, not GSM).
     */
    @SuppressWarnings("deprecation")
    public GsmCellInfo getGsmCellInfo() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return null;
        }
        try {
            String operator = telephonyManager.getNetworkOperator();
            if (!(telephonyManager.getCellLocation() instanceof GsmCellLocation) || operator == null || operator.length() < 4) {
                return null;
            }
            GsmCellLocation cell = (GsmCellLocation) telephonyManager.getCellLocation();
            int mcc = Integer.parseInt(operator.substring(0, 3));
            int mnc = Integer.parseInt(operator.substring(3));
            return new GsmCellInfo(cell.getCid(), mcc, mnc, cell.getLac(), "");
        } catch (SecurityException | NumberFormatException e) {
            AppLogger.warn(TAG, "getGsmCellInfo: " + e.getMessage());
            return null;
        }
    }

    /**
     * A provider was switched on or off. With location forced on (extra state 2) a switched-off
     * GPS is turned on again, with it forced off (0) a switched-on GPS is turned off; a switched-off
     * network provider is reported when the policy asks for that warning.
     */
    public void handleProviderStateChange(boolean gpsEnabled, boolean networkEnabled, boolean forcedOn,
                                          boolean warnNetworkOff, boolean forcedOff) {
        if (forcedOn && !gpsEnabled && isSupported()) {
            setGpsEnabled(true);
        } else if (forcedOff && gpsEnabled && isSupported()) {
            setGpsEnabled(false);
        }
        if (warnNetworkOff && !networkEnabled) {
            AppLogger.warn(TAG, "Network location is switched off");
        }
    }
}
