/*
 * Wraps DevicePolicyManager screen-lock and password controls for the app's device admin component
 * and picks the parent or child DevicePolicyManager instance for each call. Most operations first
 * check that the admin is active and that the password or force-lock policy was granted. They
 * treat a SecurityException as a failed or skipped call rather than an error. Forcing a password
 * change is left to subclasses: the base enforcePasswordChange throws NotSupportedException, and
 * requestPasswordChange falls back to opening ComplianceCheckActivity.
 */
package app.screenlock;

import android.app.Activity;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.UserManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.BorSecureApp;
import com.lannomex.android.bormdm.app.ManagerFactory;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.Util.InstanceType;
import com.lannomex.android.bormdm.app.activities.ComplianceCheckActivity;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

import app.policy.AppEnablerBase;

public class ScreenLockManager {
	protected final Context context;
	/**
	 * Admin component passed to every DevicePolicyManager call; isAdminActive checks it against
	 * the child instance.
	 */
	protected final ComponentName adminComponent;
	protected ContextHolder settings;
	protected AppEnablerBase policy;

	public ScreenLockManager(Context context) {
		this.context = context;
		adminComponent = new ComponentName(context, MdmDeviceAdmin.class);
		settings = ManagerFactory.getInstance().getContextHolder(context);
		policy = ManagerFactory.getInstance().getAppEnabler(context);
	}

	private boolean isUserUnlocked() {
		boolean result = true;

		// Before Android N the user counts as unlocked.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
			result = userManager.isUserUnlocked();
		} else {
			result = true;
		}

		return result;
	}

	public boolean isPasswordSufficient(InstanceType type) {
		// Defaults to true. While the user is locked, the admin is inactive, the password policy
		// is missing, or a SecurityException is thrown, the password is reported as sufficient.
		boolean result = true;

		if (isUserUnlocked() && isAdminActive() && hasGrantedPolicy()) {
			try {
				DevicePolicyManager devicePolicyManager = Util.getDevicePolicyManagerInstance(context, type);
				result = devicePolicyManager.isActivePasswordSufficient();
			} catch (SecurityException e) {
				// Just skip
			}
		}
		return result;
	}

	public boolean isParentPasswordSufficient() {
		return isPasswordSufficient(InstanceType.PARENT);
	}

	public String lockScreen(InstanceType type) {
		// Returns "okay" on success, otherwise a short reason. A missing force-lock grant and a
		// SecurityException both give "BYOD flavor".
		String localResult = "okay";
		if (!isAdminActive()) {
			localResult = "Device admin is not active.";
		} else if (!hasChildPolicy()) {
			localResult = "BYOD flavor";
		} else {
			try {
				DevicePolicyManager devicePolicyManager = Util.getDevicePolicyManagerInstance(context, type);
				devicePolicyManager.lockNow();
			} catch (SecurityException e) {
				localResult = "BYOD flavor";
			}
		}
		return localResult;
	}

	public void openChangePasswordSettings(boolean isWorkProfile) {
		Intent intent;
		// Work profiles on Android N and later go to the parent profile's password screen;
		// everything else goes to the normal new-password screen.
		if (isWorkProfile && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD);
		} else {
			intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
		}
		// Needed because context need not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			AppLogger.error("ScreenLockManager", "ActivityNotFoundException in openChangePasswordSettings: " + e.getMessage());
		}
	}

	public void showComplianceCheck() {
		final Intent intent = new Intent(context, ComplianceCheckActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// When an activity is in front, the start is posted to its UI thread and skipped if that
		// activity is already the compliance screen. Otherwise the screen is started from the
		// context.
		final Activity activity = ((BorSecureApp) this.context.getApplicationContext()).getCurrentActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!(activity instanceof ComplianceCheckActivity)) {
						context.startActivity(intent);
					}
				}
			});
		} else {
			context.startActivity(intent);
		}
	}

	public boolean setPasswordQuality(int passwordQuality, final InstanceType type) {
		boolean result = false;
		// Returns false without a change when the admin is inactive, the password policy is not
		// granted, or the call is denied.
		if (isAdminActive() && hasGrantedPolicy()) {
			try {
				final DevicePolicyManager dpm = Util.getDevicePolicyManagerInstance(context, type);
				dpm.setPasswordQuality(adminComponent, passwordQuality);
				result = true;
			} catch (SecurityException e) {

			}
		}
		return result;
	}

	/**
	 * Checks the force-lock grant on the child instance, which both lockScreen and
	 * setMaxTimeToLock require.
	 */
	private boolean hasChildPolicy() {
		final DevicePolicyManager dpm = Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD);
		return dpm.hasGrantedPolicy(adminComponent, DeviceAdminInfo.USES_POLICY_FORCE_LOCK);
	}

	public boolean setParentPasswordQuality(Integer passwordQuality) {
		return setPasswordQuality(passwordQuality, InstanceType.PARENT);
	}

	public boolean setMaxTimeToLock(final int timeToLock, final InstanceType type) {
		boolean result = false;
		// timeToLock is in seconds: 30 becomes 30000 ms, and the long multiply keeps large values
		// from overflowing int.
		if (isAdminActive() || Util.isWorkProfile(context)) {
			if (hasChildPolicy()) {
				try {
					result = true;
					// The limit is applied only on N and later. Device owners set it on the child
					// instance and other admins on the parent one. The result is true unless a
					// SecurityException occurs.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						if (Util.isDeviceOwner(context)) {
							DevicePolicyManager dm = Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD);
							dm.setMaximumTimeToLock(adminComponent, timeToLock * 1000L);
						} else {
							DevicePolicyManager dm = Util.getDevicePolicyManagerInstance(context, InstanceType.PARENT);
							dm.setMaximumTimeToLock(adminComponent, timeToLock * 1000L);
						}

					}
				} catch (SecurityException e) {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Subclasses override this to force a change and return whether it worked.
	 */
	public boolean enforcePasswordChange() throws NotSupportedException {
		throw new NotSupportedException();
	}

	/**
	 * Asks for a new password: enforced where the platform allows it, otherwise the compliance
	 * screen tells the user to change it.
	 */
	public void requestPasswordChange() {
		try {
			// A false result falls through to the compliance screen, as NotSupportedException
			// does.
			if (enforcePasswordChange()) {
				return;
			}
		} catch (NotSupportedException e) {
			AppLogger.info("ScreenLockManager", "enforcePasswordChange is not supported for this device.");
		}
		showComplianceCheck();
	}

	public boolean isAdminActive() {
		return Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD) != null && Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD).isAdminActive(adminComponent);
	}

	public boolean hasGrantedPolicy() {
		final DevicePolicyManager dpm = Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD);
		return dpm.hasGrantedPolicy(adminComponent, DeviceAdminInfo.USES_POLICY_LIMIT_PASSWORD);
	}
}
