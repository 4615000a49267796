/*
 * Implements policy hooks of its superclass by passing each boolean, unchanged, to one inherited
 * policy object: vpnPolicy, restrictionPolicy, lockScreenPolicy or kioskMode. The public boolean
 * setters return whatever that object reports and turn a SecurityException into a logged false.
 * The protected apply and hide hooks return nothing, and most of them let exceptions through.
 */
package app.devicepolicy;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

public class SamsungMdm4Policy extends KioskModePolicy {
    @Override
    public boolean setBackupDisabled(boolean disabled, Util.InstanceType instanceType) {
        // NoSuchMethodError is also caught, so a runtime library that lacks
        // allowOnlySecureConnections gives false instead of crashing. That case is logged at info
        // level.
        try {
            return vpnPolicy.allowOnlySecureConnections(disabled);
        } catch (SecurityException e) {
            AppLogger.error("SamDeviceManMdm4", "SecurityException at allowOnlySecureVpnConnections");
            return false;
        } catch (NoSuchMethodError e) {
            AppLogger.info("SamDeviceManMdm4", "NoSuchMethodError at allowDeveloperMode");
            return false;
        }
    }

    @Override
    public boolean setLocationDisabled(boolean disabled, Util.InstanceType instanceType) {
        try {
            return restrictionPolicy.allowAndroidBeam(disabled);
        } catch (SecurityException e) {
            AppLogger.error("SamDeviceManMdm4", "SecurityException in allowAndroidBeam: " + e);
            return false;
        }
    }

    @Override
    public boolean setAirplaneModeDisabled(boolean disabled, Util.InstanceType instanceType) {
        try {
            return restrictionPolicy.allowSBeam(disabled);
        } catch (SecurityException e) {
            AppLogger.error("SamDeviceManMdm4", "SecurityException in allowSBeam: " + e);
            return false;
        }
    }

    @Override
    public boolean setAccountsDisabled(boolean disabled, Util.InstanceType instanceType) {
        try {
            return restrictionPolicy.allowWifiDirect(disabled);
        } catch (SecurityException e) {
            AppLogger.error("SamDeviceManMdm4", "SecurityException in allowWifiDirect: " + e);
            return false;
        }
    }

    @Override
    protected void applyLockScreen(boolean visible) {
        try {
            // A NotSupportedException is logged and the hook returns normally.
            lockScreenPolicy.setLockScreenAllowed(visible);
        } catch (NotSupportedException e) {
            AppLogger.error("SamDeviceManMdm4", "allowLockScreen Not Supported for this device.");
        }
    }

    @Override
    protected void applyLockScreenView(boolean visible) {
        // The same visibility is applied for the first-argument values 1 and 2, in that order.
        // Nothing is caught, so an exception from the first call skips the second.
        restrictionPolicy.allowLockScreenView(1, visible);
        restrictionPolicy.allowLockScreenView(2, visible);
    }

    public SamsungMdm4Policy(Context context) {
        super(context);
    }

    @Override
    protected void applyMultiWindowMode(boolean mode) {
        kioskMode.allowMultiWindowMode(mode);
    }

    @Override
    protected void applySafeMode(boolean disable) {
        restrictionPolicy.allowSafeMode(disable);
    }

    @Override
    protected void hideNavigationBar(boolean visible) {
        kioskMode.hideNavigationBar(visible);
    }

    @Override
    protected void hideStatusBar(boolean visible) {
        kioskMode.hideStatusBar(visible);
    }
}
