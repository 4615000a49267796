/*
 * Passes the packages allowed in lock task mode to the device policy manager under the inherited
 * admin component.
 */
package app.devicepolicy;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LockTaskDeviceManager extends DeviceChecker {
    private Context context;

    public LockTaskDeviceManager(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void setLockTaskPackages(String... packages) {
        // The call replaces the whole allowlist. A SecurityException is not caught here.
        devicePolicyManager.setLockTaskPackages(adminComponent, packages);
    }
}
