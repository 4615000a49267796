/*
 * Replaces several DeviceOwnerEnabler operations with direct device policy calls. Installation and
 * uninstallation are controlled through user restrictions and per-package uninstall blocking,
 * while enabling an app is mapped onto hiding it through the app enabler from
 * DeviceManagerFactory. These overrides bypass the delegate, and isAvailable reports true even
 * when the delegate is null.
 */
package app.policy;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class UserRestrictionEnabler extends DeviceOwnerEnabler {

    private String tag = UserRestrictionEnabler.class.getSimpleName();

    /**
     * instanceType is ignored; returns true once the restriction call returns, and false after any
     * logged exception.
     */
    @Override
    public boolean setInstallationAllowed(boolean allow, Util.InstanceType instanceType)
            throws NotSupportedException {
        try {
            if (allow) {
                dpm.clearUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_APPS);
            } else {
                dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_APPS);
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.log(tag, "SecurityException: allowPackageInstallationMode "
                    + e.getMessage());
        } catch (Exception e) {
            AppLogger.log(tag, "Exception: allowPackageInstallationMode " + e.getMessage());
        }
        return false;
    }

    /**
     * allow false blocks uninstalling this one package, and true unblocks it.
     */
    @Override
    public boolean setAppUninstallationEnabled(String packageName, boolean allow, Util.InstanceType instanceType)
            throws NotSupportedException {
        try {
            dpm.setUninstallBlocked(adminComponent, packageName, !allow);
            return true;
        } catch (SecurityException e) {
            AppLogger.log(tag, "SecurityException: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.log(tag, "Exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * DeviceOwnerEnabler.uninstallApp reaches AppManager's version through super, so this override
     * takes no part there.
     */
    @Override
    public boolean setUninstallationAllowed(boolean allow, Util.InstanceType instanceType)
            throws NotSupportedException {
        try {
            if (allow) {
                dpm.clearUserRestriction(adminComponent, UserManager.DISALLOW_UNINSTALL_APPS);
            } else {
                dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_UNINSTALL_APPS);
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.log(tag, "SecurityException: allowPackageUninstallationMode " + e.getMessage());
        } catch (Exception e) {
            AppLogger.log(tag, "Exception: allowPackageUninstallationMode " + e.getMessage());
        }
        return false;
    }

    /**
     * enabled true unhides the app and false hides it; each call creates a fresh app enabler.
     */
    @Override
    public void setAppEnabled(String packageName, boolean enabled, Util.InstanceType instanceType) throws NotSupportedException {
        try {
            DeviceManagerFactory.getInstance().createAppEnabler(context).setAppHidden(packageName, !enabled);
        } catch (Exception e) {
            AppLogger.logError(tag, "setApplicationEnabled: ", e);
        }
    }

    /**
     * Any exception yields false, so a failed lookup reads as disabled.
     */
    @Override
    public boolean isAppEnabled(String packageName) {
        try {
            return !DeviceManagerFactory.getInstance().createAppEnabler(context).isAppHidden(packageName);
        } catch (Exception e) {
            AppLogger.logError(tag, "isApplicationEnabled: ", e);
        }
        return false;
    }

    public UserRestrictionEnabler(Context context) {
        super(context);
    }

    /**
     * True regardless of the delegate, unlike the inherited isReady, which still requires one.
     */
    @Override
    public boolean isAvailable() {
        return true;
    }
}
