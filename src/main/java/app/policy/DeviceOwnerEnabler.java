/*
 * Most overridden operations use the delegate when one exists, otherwise the AppManager
 * implementation. They log any exception under tag instead of rethrowing it, and the boolean ones
 * then return false. The delegate is chosen once, in the constructor, so later changes in admin
 * permissions do not affect an existing instance.
 */
package app.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import app.policy2.PolicyManager;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppInfo;

/**
 * Device-owner app manager that forwards calls to a SystemAppPolicy when admin permissions
 * are available and falls back to the base implementation otherwise.
 */
public class DeviceOwnerEnabler extends AppManager {

    /**
     * UserRestrictionEnabler declares its own field of this name, which hides this one inside that
     * subclass.
     */
    private String tag = DeviceOwnerEnabler.class.getSimpleName();
    protected DevicePolicyManager dpm;
    protected ComponentName adminComponent;
    /**
     * Null when the context lacked admin permissions at construction; isAvailable and isReady
     * report exactly this.
     */
    protected SystemAppPolicy delegate;

    /**
     * Without a delegate this reports success without acting; false comes only from an exception.
     */
    @Override
    public boolean setPackageBlacklisted(String packageName, boolean allow, Util.InstanceType instanceType)
            throws NotSupportedException {
        try {
            if (delegate != null)
                return delegate.setPackageBlacklisted(packageName, allow, instanceType);
            else
                return true;
        } catch (Exception e) {
            AppLogger.log(tag, "Exception at setAllowPackageInstallation " + e.getMessage());
        }
        return false;
    }

    @Override
    public void setAppEnabled(String packageName, boolean enabled, Util.InstanceType instanceType)
            throws NotSupportedException {
        try {
            if (delegate != null)
                delegate.setAppEnabled(packageName, enabled, instanceType);
            else
                super.setAppEnabled(packageName, enabled, instanceType);
        } catch (Exception e) {
            AppLogger.log(tag, "Exception at setApplicationEnabled " + e.getMessage());
        }
    }

    @Override
    public boolean stopApp(String packageName) {
        try {
            if (delegate != null)
                return delegate.stopApp(packageName);
            else
                return super.stopApp(packageName);
        } catch (Exception e) {
            AppLogger.log(tag, "Exception at stopApplication " + e.getMessage());
        }
        return false;
    }

    /**
     * A work profile whose parent is not the device owner skips both the delegate and the
     * restriction change and calls the base uninstall directly.
     */
    @Override
    public void uninstallApp(AppInfo appInfo) {
        boolean isPersonalWorkProfile = Util.isWorkProfile(context) &&
                !new PrefManager(context).isParentDeviceOwner();
        if (isPersonalWorkProfile) {
            super.uninstallApp(appInfo);
            return;
        }

        try {
            if (delegate != null) {
                delegate.uninstallApp(appInfo);
            } else {
                // A super call runs AppManager's version even when the runtime class overrides it,
                // as UserRestrictionEnabler does for setUninstallationAllowed. The child
                // restriction is lifted before the uninstall.
                super.setUninstallationAllowed(true, Util.InstanceType.CHILD);
                super.uninstallApp(appInfo);
                // Runs only if both earlier calls return; if either throws, the catch skips this
                // step.
                new PolicyManager(context).applyPolicies(true);
            }
        } catch (Exception e) {
            AppLogger.log(tag, "Exception at uninstall " + e.getMessage());
        }
    }

    @Override
    public void setMarketEnabled(boolean enabled, Util.InstanceType instanceType)
            throws NotSupportedException {
        try {
            if (delegate != null)
                delegate.setMarketEnabled(enabled, instanceType);
            else
                super.setMarketEnabled(enabled, instanceType);
        } catch (Exception e) {
            AppLogger.log(tag, "Exception at allowGooglePlay " + e.getMessage());
        }
    }

    @Override
    public void installApp(AppInfo appInfo, String apkFileName,
                                  boolean isSilentInstall) {
        try {
            if (delegate != null)
                delegate.installApp(appInfo, apkFileName, isSilentInstall);
            else
                super.installApp(appInfo, apkFileName, isSilentInstall);
        } catch (Exception e) {
            AppLogger.log(tag, "Exception at install " + e.getMessage());
        }
    }

    @Override
    public boolean isAppEnabled(String packageName) {
        try {
            if (delegate != null)
                return delegate.isAppEnabled(packageName);
            else
                return super.isAppEnabled(packageName);
        } catch (Exception e) {
            AppLogger.log(tag, "Exception at isApplicationEnabled " + e.getMessage());
        }
        return false;
    }

    /**
     * dpm and adminComponent are set before the delegate is built, so they are ready for
     * subclasses.
     */
    public DeviceOwnerEnabler(Context context) {
        super(context);
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(context, MdmDeviceAdmin.class);
        delegate = createDelegate();
    }

    private SystemAppPolicy createDelegate() {
        return Util.hasAdminPermissions(context) ? new SystemAppPolicy(context) : null;
    }

    /**
     * isAvailable and isReady give the same answer; subclasses may override them separately.
     */
    @Override
    public boolean isAvailable() {
        return delegate != null;
    }

    @Override
    public boolean isReady() {
        return delegate != null;
    }
}
