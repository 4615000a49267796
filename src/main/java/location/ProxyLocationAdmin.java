/*
 * Location admin that always reports itself as supported. It passes GPS on/off requests to the
 * DeviceManagerHelper from DeviceManagerFactory's createNetworkManager and returns that helper's
 * result.
 */
package location;

import android.content.Context;

import com.lannomex.android.bormdm.app.DeviceManagerFactory;

import app.devicepolicy.DeviceManagerHelper;

public class ProxyLocationAdmin extends LocationAdmin {
    private DeviceManagerHelper policy;

    public ProxyLocationAdmin(Context context) {
        super(context);
        policy = DeviceManagerFactory.getInstance().createNetworkManager(context);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean setGpsEnabled(boolean enabled) {
        return policy.setLocationModeLegacy(enabled);
    }
}
