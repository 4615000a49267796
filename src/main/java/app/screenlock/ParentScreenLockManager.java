/*
 * ScreenLockManager variant for work-profile setups whose parent-profile password check and
 * quality setting go straight to the parent DevicePolicyManager instance.
 */
package app.screenlock;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.Util.InstanceType;

public class ParentScreenLockManager extends ScreenLockManager {
	public ParentScreenLockManager(Context context) {
		super(context);
	}

	@Override
	public boolean isParentPasswordSufficient() {
		// Outside a work profile, without the password policy, or on a SecurityException, the
		// password counts as sufficient. Unlike the base class, this check skips the user-unlocked
		// and admin-active tests.
		boolean result = true;
		if (Util.isWorkProfile(context) && hasGrantedPolicy()) {
			try {
				DevicePolicyManager devicePolicyManager = Util.getDevicePolicyManagerInstance(context, InstanceType.PARENT);
				result = devicePolicyManager.isActivePasswordSufficient();
			} catch (SecurityException e) {
				// Just skip
			}
		}
		return result;
	}

	@Override
	public boolean setParentPasswordQuality(Integer passwordQuality) {
		boolean result = false;
		if (isAdminActive() && hasGrantedPolicy()) {
			try {
				final DevicePolicyManager dpm = Util.getDevicePolicyManagerInstance(context, InstanceType.PARENT);
				dpm.setPasswordQuality(adminComponent, passwordQuality);
				result = true;
			} catch (SecurityException e) {

			}
		}
		return result;
	}
}
