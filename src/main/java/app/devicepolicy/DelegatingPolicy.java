/*
 * Routes two settings to a new KioskPolicy built on each call, but only when the app is device
 * owner. Otherwise both methods return false without touching the device.
 */
package app.devicepolicy;

import android.content.Context;

import com.lannomex.android.bormdm.app.Util;

import java.util.List;

public class DelegatingPolicy extends SamsungDevicePolicy {

    public DelegatingPolicy(Context context) {
        super(context);
    }

    @Override
    public boolean setLockScreenTimeout(Integer enable, Util.InstanceType type) {
        // No state is kept between calls, since each KioskPolicy lives only for the one delegated
        // call.
        if (Util.isDeviceOwner(context)) {
            KioskPolicy kioskSecurityHandler = new KioskPolicy(context);
            return kioskSecurityHandler.setLockScreenTimeout(enable, type);
        }
        return false;
    }

    @Override
    public boolean setSystemAppsHidden(List<String> packages, Util.InstanceType type) {
        if (Util.isDeviceOwner(context)) {
            KioskPolicy securityHandler = new KioskPolicy(context);
            return securityHandler.setSystemAppsHidden(packages, type);
        }
        return false;
    }
}
