package app.devicepolicy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

import java.util.List;

/**
 * Lock task packages, keyguard and permission grants through the CHILD policy manager. This base
 * is for levels without those APIs: it refuses; LockTaskDeviceManager (21+) and
 * PermissionGrantDeviceManager (23+) carry them out.
 */
public class DeviceChecker {
    protected final String logTag = getClass().getSimpleName();
    protected final DevicePolicyManager devicePolicyManager;
    protected final ComponentName adminComponent;
    protected final PermissionGrantStore permissionStore;

    public DeviceChecker(Context context) {
        this.devicePolicyManager = Util.getDevicePolicyManagerInstance(context, Util.InstanceType.CHILD);
        this.adminComponent = new ComponentName(context, MdmDeviceAdmin.class);
        this.permissionStore = new PermissionGrantStore(context);
    }

    public void setLockTaskPackages(String... packages) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setKeyguardAllowed(boolean allow) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** The keyguard (lock screen) allowed (true) or disabled. */
    public boolean setLockScreenAllowed(boolean allowed) throws NotSupportedException {
        return setKeyguardAllowed(allowed);
    }

    public boolean setPermissionGrantStates(List<String> permissions) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** The kiosk packages become the lock task allowlist. */
    public void setKioskPackages(String... packages) throws NotSupportedException {
        setLockTaskPackages(packages);
    }

    public void applyKioskPackages(String... packages) throws NotSupportedException {
        setLockTaskPackages(packages);
    }

    public boolean applyPermissionGrantStates(List<String> permissions) throws NotSupportedException {
        return setPermissionGrantStates(permissions);
    }
}
