/*
 * Samsung email manager that also lets callers allow or block adding accounts, through the Knox
 * email policy.
 */
package email;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;

/**
 * MDM version 4 extended Samsung email manager with mobile device management api.
 */
public class SamsungEmailManagerMdm4 extends SamsungEmailManager {

    public SamsungEmailManagerMdm4(Context context) {
        super(context);
    }

    @Override
    public boolean allowAccountAddition(boolean flag) {
        // A SecurityException is logged and reported as false, like an unsuccessful call.
        try {
            return this.emailPolicy.allowAccountAddition(flag);
        } catch (SecurityException e) {
            AppLogger.warn("SamsungEmailManagerMdm4", "SecurityException: " + e.getMessage());
            return false;
        }
    }
}
