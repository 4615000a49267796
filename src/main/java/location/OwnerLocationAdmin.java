package location;

import android.content.Context;

import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.Util;

/**
 * As device owner, GPS is switched through the DevicePolicyManager (location on/off from R, the
 * location mode setting before).
 */
public class OwnerLocationAdmin extends LocationAdmin {

    public OwnerLocationAdmin(Context context) {
        super(context);
    }

    @Override
    public boolean isSupported() {
        return Util.isDeviceOwner(context);
    }

    @Override
    public boolean setGpsEnabled(boolean enabled) {
        return DeviceManagerFactory.getInstance().createNetworkManager(context).setGpsEnabled(enabled, Util.InstanceType.CHILD);
    }
}
