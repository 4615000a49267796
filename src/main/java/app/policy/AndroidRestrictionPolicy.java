/*
 * Applies app install, uninstall and visibility rules for the parent profile through a
 * DevicePolicyManager obtained for InstanceType.PARENT, and hands every other instance type to the
 * inherited ManagedAppPolicy implementation. Each boolean setter returns true once its platform
 * call completes and false after logging any exception it throws. The admin component and context
 * these calls use are inherited from the superclass.
 */
package app.policy;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.Util.InstanceType;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

@TargetApi(Build.VERSION_CODES.R)
public class AndroidRestrictionPolicy  extends ManagedAppPolicy {

	private String tag2 = AndroidRestrictionPolicy.class.getSimpleName();
	
	public AndroidRestrictionPolicy(Context context) {
		super(context);
	}

	@Override
	public boolean setInstallationAllowed(boolean allowed, InstanceType deviceOwner) throws NotSupportedException {
		// Only the parent instance is handled here. allowed=true clears DISALLOW_INSTALL_APPS and
		// allowed=false adds it, both on the admin component.
		if(deviceOwner == InstanceType.PARENT) {
			try {
				DevicePolicyManager manager = Util.getDevicePolicyManagerInstance(context, InstanceType.PARENT);
				if(allowed)
					manager.clearUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_APPS);
				else
					manager.addUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_APPS);
				return true;
			}catch (Exception e) {
				AppLogger.warn(tag2, "Exception at setAllowPackageInstallationMode: "+e.getMessage());
			}
			// Reached only when the platform call threw, so false means the restriction was not
			// confirmed as changed.
			return false;
		}
		else
		{
			return super.setInstallationAllowed(allowed, deviceOwner);
		}
	}
	
	@Override
	public boolean setAppUninstallationEnabled(String packageName, boolean allow, InstanceType deviceOwner) throws NotSupportedException {
		if(deviceOwner == InstanceType.PARENT) {
			try {
				DevicePolicyManager manager = Util.getDevicePolicyManagerInstance(context, InstanceType.PARENT);
				// The flag is inverted, so allow=true unblocks uninstalling this one package and
				// allow=false blocks it.
				manager.setUninstallBlocked(adminComponent, packageName, !allow);
				return true;
			} catch (Exception e) {
				AppLogger.warn(tag2, "Exception at setAllowPackageUninstallation: "+e.getMessage());
			}
			return false;
		}
		else
		{
			return super.setAppUninstallationEnabled(packageName, allow, deviceOwner);
		}
	}
	
	@Override
	public boolean setUninstallationAllowed(boolean allowed, InstanceType deviceOwner) throws NotSupportedException {
		// Same pattern as installation, but toggling DISALLOW_UNINSTALL_APPS for the whole parent
		// profile rather than a single package.
		if(deviceOwner == InstanceType.PARENT) {
			try {
				DevicePolicyManager manager = Util.getDevicePolicyManagerInstance(context, InstanceType.PARENT);
				if(allowed)
					manager.clearUserRestriction(adminComponent, UserManager.DISALLOW_UNINSTALL_APPS);
				else
					manager.addUserRestriction(adminComponent, UserManager.DISALLOW_UNINSTALL_APPS);
				return true;
			} catch (Exception e) {
				AppLogger.warn(tag2, "Exception at setAllowPackageUninstallationMode: "+e.getMessage());
			}
			return false;
		}
		else
		{
			return super.setUninstallationAllowed(allowed, deviceOwner);
		}
	}
	
	@Override
	public void setAppEnabled(String packageName, boolean visible,
			InstanceType deviceOwner) throws NotSupportedException {
		// Unlike the setters above, this branch has no try block, so exceptions from the platform
		// call reach the caller instead of being logged.
		if(deviceOwner == InstanceType.PARENT) {
			DevicePolicyManager manager = Util.getDevicePolicyManagerInstance(context, InstanceType.PARENT);
			// Visibility maps to the hidden flag, so visible=false hides the package for the
			// parent profile.
			manager.setApplicationHidden(adminComponent, packageName, !visible);
		}
		else
		{
			super.setAppEnabled(packageName, visible, deviceOwner);
		}
	}
}
