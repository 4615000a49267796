/*
 * Adds one Android 13 policy on top of the USB signaling manager: it toggles the user restriction
 * that stops users from sharing admin-configured Wi-Fi networks.
 */
package app.devicepolicy;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.Util;

@TargetApi(Build.VERSION_CODES.TIRAMISU)
public class Android33DeviceManager extends UsbDataSignalingDeviceManager {
    public Android33DeviceManager(Context context) {
        super(context);
    }

    @Override
    public boolean setAdminWifiSharingDisallowed(boolean state, Util.InstanceType instanceType) {
        try {
            // True adds the restriction and false clears it. Either call throws SecurityException
            // unless this admin may set user restrictions; that exception is logged and reported
            // as false.
            if (state)
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_SHARING_ADMIN_CONFIGURED_WIFI);
            else
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_SHARING_ADMIN_CONFIGURED_WIFI);

            return true;

        } catch (SecurityException ex) {
            AppLogger.logMessage("DODeviceMan33", "SecurityException at setDisallowSharingWifi: " + ex.getMessage());
            return false;
        } catch (Exception ex) {
            AppLogger.logMessage("DODeviceMan33", "Exception at setDisallowSharingWifi: " + ex.getMessage());
            return false;
        }
    }
}
