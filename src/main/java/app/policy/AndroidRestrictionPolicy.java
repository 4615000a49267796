package app.policy;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.UserManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.Util.InstanceType;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

/**
 * Runs as device owner for the PARENT instance; every other instance type is passed on to
 * ManagedAppPolicy.
 */
@TargetApi(30)
public class AndroidRestrictionPolicy  extends ManagedAppPolicy {

	private String tag2 = AndroidRestrictionPolicy.class.getSimpleName();
	
	public AndroidRestrictionPolicy(Context context) {
		super(context);
	}

	@Override
	public boolean setInstallRestriction(boolean allowed, InstanceType deviceOwner) throws NotSupportedException {
		// Any exception is logged and gives false; the parent class is used only for non-PARENT
		// instances.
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
			return false;
		}
		else
		{
			return super.setInstallRestriction(allowed, deviceOwner);
		}
	}
	
	@Override
	public boolean setPackageUninstallAllowed(String packageName, boolean allow, InstanceType deviceOwner) throws NotSupportedException {
		if(deviceOwner == InstanceType.PARENT) {
			try {
				DevicePolicyManager manager = Util.getDevicePolicyManagerInstance(context, InstanceType.PARENT);
				// The uninstall block is the opposite of allow.
				manager.setUninstallBlocked(adminComponent, packageName, !allow);
				return true;
			} catch (Exception e) {
				AppLogger.warn(tag2, "Exception at setAllowPackageUninstallation: "+e.getMessage());
			}
			return false;
		}
		else
		{
			return super.setPackageUninstallAllowed(packageName, allow, deviceOwner);
		}
	}
	
	@Override
	public boolean setUninstallRestriction(boolean allowed, InstanceType deviceOwner) throws NotSupportedException {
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
			return super.setUninstallRestriction(allowed, deviceOwner);
		}
	}
	
	@Override
	public void setPackageEnabled(String packageName, boolean visible,
			InstanceType deviceOwner) throws NotSupportedException {
		// For PARENT the package is hidden rather than disabled; unlike the other methods,
		// exceptions are not caught here.
		if(deviceOwner == InstanceType.PARENT) {
			DevicePolicyManager manager = Util.getDevicePolicyManagerInstance(context, InstanceType.PARENT);
			manager.setApplicationHidden(adminComponent, packageName, !visible);
		}
		else
		{
			super.setPackageEnabled(packageName, visible, deviceOwner);
		}
	}
}
