/*
 * Adds one override that passes the power-saving flag straight to the restriction policy and
 * returns its result.
 */
package app.devicepolicy;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.Util;

public class PowerSavingPolicy extends DataSavingPolicy {

     public PowerSavingPolicy(Context appContext) {
        super(appContext);
    }

     @Override
    public boolean setFactoryResetDisabled(boolean allowPowerSavingMode, Util.InstanceType type) {
        try {
            return restrictionPolicy.allowPowerSavingMode(allowPowerSavingMode);
        } catch (SecurityException e) {
            // Only SecurityException maps to false; other exceptions reach the caller.
            AppLogger.warn("SamDeviceManMdm58", "SecurityException: " + e);
            return false;
        }
    }
}
