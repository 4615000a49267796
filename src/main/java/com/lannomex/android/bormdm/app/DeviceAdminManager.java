package com.lannomex.android.bormdm.app;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Wraps the device admin component and tracks whether the admin is enabled.
 * Use {@link #isAdminActive()} to ask the system whether the admin is active.
 */
public class DeviceAdminManager {

	/**
	 * Process-wide flag, shared by every instance; it starts true and only removeAdmin or
	 * setAdminEnabled change it, without asking the system.
	 */
	private static boolean adminEnabled = true;

	public static boolean getAdminEnabled() {
		return adminEnabled;
	}

	public static void setAdminEnabled(boolean enabled) {
		adminEnabled = enabled;
	}

	/**
	 * Whether the next admin disable shows the "admin disabled" notification; the agent turns it
	 * off before removing the admin itself.
	 */
	private static boolean disableNotificationEnabled = true;

	public static boolean isDisableNotificationEnabled() {
		return disableNotificationEnabled;
	}

	public static void setDisableNotificationEnabled(boolean enabled) {
		disableNotificationEnabled = enabled;
	}

	private DevicePolicyManager devicePolicyManager;
	private final ComponentName adminComponent;

	public DeviceAdminManager(Context context) {
		this.adminComponent = new ComponentName(context, MdmDeviceAdmin.class);
		// May be null; isAdminActive checks for that, removeAdmin does not.
		this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	/**
	 * @return A new intent that can be started by {@link Activity#startActivity(Intent)}
	 */
	public Intent createAddAdminIntent() {
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	public void removeAdmin() {
		// The flag is cleared before the system call, so it reads false even if removal throws.
		adminEnabled = false;
		devicePolicyManager.removeActiveAdmin(adminComponent);
	}

	public DevicePolicyManager getDevicePolicyManager() {
		return devicePolicyManager;
	}

	public boolean isAdminActive() {
		// Asks the system each time rather than reading the static flag.
		return devicePolicyManager != null && devicePolicyManager.isAdminActive(adminComponent);
	}
}
