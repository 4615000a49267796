package app.devicestate;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Android 7.0 and later: the mobile data network type (LTE, ...) is read from TelephonyManager and
 * added to the network type of the state.
 */
@TargetApi(Build.VERSION_CODES.N)
public class TelephonyStateReporter extends BatteryStateReporter {

    public TelephonyStateReporter(Context context) {
        super(context);
    }

    /** TelephonyManager.NETWORK_TYPE_* of mobile data, or UNKNOWN without READ_PHONE_STATE. */
    public int getDataNetworkType() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        try {
            return tm.getDataNetworkType();
        } catch (SecurityException e) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    @Override
    public String getNetworkType() {
        String type = super.getNetworkType();
        if ("MOBILE".equals(type)) {
            return type + "/" + getDataNetworkType();
        }
        return type;
    }
}
