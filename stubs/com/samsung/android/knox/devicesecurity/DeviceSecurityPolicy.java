// Stand-in for the Samsung Knox SDK class
// com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy (a device SDK, not served): a wipe
// request is handed to Android's DevicePolicyManager, as the Knox service does for its admin.
package com.samsung.android.knox.devicesecurity;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

public class DeviceSecurityPolicy {
    public static final int WIPE_INTERNAL_MEMORY = 1;
    public static final int WIPE_EXTERNAL_MEMORY = 2;

    private final Context context;

    public DeviceSecurityPolicy(Context context) {
        this.context = context;
    }

    public boolean wipeDevice(int flags) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null) {
            return false;
        }
        try {
            dpm.wipeData((flags & WIPE_EXTERNAL_MEMORY) != 0 ? DevicePolicyManager.WIPE_EXTERNAL_STORAGE : 0);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }
}
