// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.devicesecurity.PasswordPolicy
// (a device SDK, not served): keeps what is set through it; a reboot goes to Android's
// PowerManager, as the Knox service does.
package com.samsung.android.knox.devicesecurity;

import android.content.Context;
import android.os.PowerManager;

public class PasswordPolicy {
    private final Context context;
    private boolean passwordChangeEnforced;

    public PasswordPolicy(Context context) {
        this.context = context;
    }

    public void reboot(String reason) {
        ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(reason);
    }

    /** Makes the user change the password at the next unlock. */
    public boolean enforcePwdChange() {
        passwordChangeEnforced = true;
        return true;
    }

    public boolean isChangeRequested() {
        return passwordChangeEnforced;
    }
}
