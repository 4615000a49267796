package devicepolicy;

import android.content.Context;
import android.os.Build;

/**
 * The device's identity as the agent reports it.
 */
public class DeviceInfoHelper {
    private final Context context;

    public DeviceInfoHelper(Context context) {
        this.context = context;
    }

    /** Manufacturer and model, e.g. "samsung SM-G991B". */
    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getPackageName() {
        return context.getPackageName();
    }
}
