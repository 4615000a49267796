/*
 * Resets the device password through its own policy manager handle. It succeeds only when
 * MdmDeviceAdmin is an active admin and the reset call itself reports success.
 */
package app.devicepolicy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.lannomex.android.bormdm.app.MdmDeviceAdmin;

public class PasswordResetDeviceManager extends DeviceManagerHelper {
    private final DevicePolicyManager devicePolicyManager2;
    private final ComponentName adminComponent2;

    public PasswordResetDeviceManager(Context context) {
        super(context);
        devicePolicyManager2 = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent2 = new ComponentName(context, MdmDeviceAdmin.class);

    }

    @Override
    boolean resetPasswordWithToken2(String password, String token) {
        // The && short-circuits, so resetPassword is never tried for an inactive admin. Flags 0
        // asks for no extra reset options.
        return devicePolicyManager2.isAdminActive(adminComponent2) && devicePolicyManager2.resetPassword(password, 0);
    }
}
