package enterprise;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.Util;

/**
 * The Android Enterprise lock: as device owner the agent may pin itself (lock task mode).
 */
public class EnterpriseManager {
    private final Context context;
    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName adminComponent;

    public EnterpriseManager(Context context) {
        this.context = context;
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.adminComponent = new ComponentName(context, MdmDeviceAdmin.class);
    }

    /** True when the agent is device owner and allowed to pin itself. */
    public boolean isActive() {
        return devicePolicyManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Util.isDeviceOwner(context)
                && devicePolicyManager.isLockTaskPermitted(context.getPackageName());
    }

    /** Lets the agent (and only it) run in lock task mode. */
    public void enableLockTask() {
        if (devicePolicyManager != null && Util.isDeviceOwner(context)) {
            devicePolicyManager.setLockTaskPackages(adminComponent, new String[]{context.getPackageName()});
        }
    }
}
