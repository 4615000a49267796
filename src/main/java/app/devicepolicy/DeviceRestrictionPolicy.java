/*
 * Applies device management settings by turning boolean, list and JSON inputs into Android
 * DevicePolicyManager calls. Most of these calls add or clear user restrictions, and others set
 * keyguard features, screen capture, permission policy, metered-data packages and system app
 * enabling. Each method first checks Build.VERSION.SDK_INT, and below the needed level it throws
 * NotSupportedException, returns false, does nothing or falls back to the superclass. The manager
 * comes from Util.getDevicePolicyManagerInstance, in most methods with a fixed PARENT or CHILD
 * instance rather than the type argument, and every call passes adminComponent.
 */
package app.devicepolicy;

import static android.os.UserManager.DISALLOW_BLUETOOTH_SHARING;
import static android.os.UserManager.DISALLOW_CONFIG_CREDENTIALS;
import static android.os.UserManager.DISALLOW_APPS_CONTROL;
import static android.os.UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE;
import static android.os.UserManager.DISALLOW_MODIFY_ACCOUNTS;
import static android.os.UserManager.DISALLOW_PRINTING;
import static android.os.UserManager.DISALLOW_SHARING_ADMIN_CONFIGURED_WIFI;
import static android.os.UserManager.DISALLOW_SMS;
import static android.os.UserManager.DISALLOW_UNMUTE_MICROPHONE;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.Util.InstanceType;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

import app.colorres.PolicyStore;
import app.policy.AppEnablerBase;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRestrictionPolicy extends BaseDeviceManager {
	/**
	 * Log tag for every AppLogger call in this class.
	 */
	private String tag = DeviceRestrictionPolicy.class.getSimpleName();
	/**
	 * Identifies the MdmDeviceAdmin receiver and is passed as the admin to every
	 * DevicePolicyManager call here, so those calls throw SecurityException while it is not an
	 * active admin.
	 */
	protected ComponentName adminComponent;
	protected SystemDeviceManager adminSettings;
	/**
	 * Built by createDeviceChecker at construction; setKioskPackages and setSystemAppsHidden hand
	 * their work to it.
	 */
	protected DeviceChecker permissionPolicy;

	public DeviceRestrictionPolicy(Context context) {
		super(context);
		adminComponent = new ComponentName(context, MdmDeviceAdmin.class);
		adminSettings = Util.createManagedConfig(context);
		permissionPolicy = createDeviceChecker();
	}

	/**
	 * Works on the PARENT instance whatever type is: value false adds DISALLOW_SMS and true clears
	 * it. Below Lollipop, or if the call throws, it returns false and never throws
	 * NotSupportedException.
	 */
	@Override
	public boolean setSmsSendReceive(boolean value, InstanceType type) throws NotSupportedException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				if (!value){
					Util.getDevicePolicyManagerInstance(context, InstanceType.PARENT).addUserRestriction(adminComponent, DISALLOW_SMS);
				}else {
					Util.getDevicePolicyManagerInstance(context, InstanceType.PARENT).clearUserRestriction(adminComponent, DISALLOW_SMS);
				}
				return true;
			} catch (SecurityException e) {
				AppLogger.warn(tag, "SecurityException at setSmsSendReceive: " + e.getMessage());
				return false;
			} catch (Exception e) {
				AppLogger.warn(tag, "Exception at setSmsSendReceive: " + e.getMessage());
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Uses the CHILD instance: value false adds DISALLOW_MODIFY_ACCOUNTS and true clears it. Below
	 * Lollipop it does nothing, and exceptions from the manager reach the caller because nothing
	 * is caught.
	 */
	@Override
	public void setUsbDisabled(boolean value, InstanceType type) throws NotSupportedException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (!value) {
				Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD).addUserRestriction(adminComponent, DISALLOW_MODIFY_ACCOUNTS);
			}else {
				Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD).clearUserRestriction(adminComponent, DISALLOW_MODIFY_ACCOUNTS);
			}
		}
	}
	
	/**
	 * Value true clears DISALLOW_INSTALL_UNKNOWN_SOURCES on the CHILD instance and false adds it.
	 * Returns false below Lollipop or when the call throws.
	 */
	@Override
	public boolean setSdCardDisabled(boolean value, InstanceType type) throws NotSupportedException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try{
				if (value){ 
					Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD).
							clearUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
				}else{
					Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD).
							addUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
				}
				return true;
			} catch (SecurityException e) {
				AppLogger.warn(tag, "SecurityException at allowNonGooglePlayApps: "+ e.getMessage());
				return false;
			} catch (Exception e) {
				AppLogger.warn(tag, "Exception at allowNonGooglePlayApps: " + e.getMessage());
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Throws NotSupportedException below Android P. Otherwise value false adds DISALLOW_PRINTING
	 * on the CHILD instance and true clears it, and exceptions propagate.
	 */
	@Override
	public boolean setBluetoothDisabled(boolean value, InstanceType type) throws NotSupportedException {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
			throw new NotSupportedException();
		}
		if (!value) {
			Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD).addUserRestriction(adminComponent, DISALLOW_PRINTING);
		}else{
			Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD).clearUserRestriction(adminComponent, DISALLOW_PRINTING);
		}
		return true;
	}
	
	/**
	 * Passes the inverted value to setScreenCaptureDisabled, so value false disables screen
	 * capture and true allows it. Pre-Lollipop devices get the superclass behaviour.
	 */
	@Override
	public boolean setTetheringDisabled(boolean value, InstanceType type) throws NotSupportedException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD).setScreenCaptureDisabled(adminComponent, !value);
				return true;
			} catch (SecurityException e) {
				AppLogger.warn(tag, "SecurityException at allowScreenCapture: " + e.getMessage());
				return false;
			} catch (Exception e) {
				AppLogger.warn(tag, "Exception at allowScreenCapture: " + e.getMessage());
				return false;
			}
		} else {
			return super.setTetheringDisabled(value, type);
		}
	}
	
	/**
	 * From Android P, replaces the CHILD instance's metered-data-disabled package set with the
	 * given list; below P it silently does nothing.
	 */
	@Override
	public void setAppsHidden(List<String> restrictedAppsList, InstanceType type) throws NotSupportedException {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
			Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD).setMeteredDataDisabledPackages(adminComponent, restrictedAppsList);
		}

	}

	/**
	 * Makes the same call as setAppsHidden, so whichever of the two runs last decides the package
	 * set.
	 */
	@Override
	public void setAppsSuspended(List<String> restrictedAppsList, InstanceType type) throws NotSupportedException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD)
					.setMeteredDataDisabledPackages(adminComponent, restrictedAppsList);
		}

	}

	/**
	 * Enables system packages: it lists installed applications, skips those
	 * SystemAppChecker.shouldSkipEnabling rejects, calls enableSystemApp on the instance chosen by
	 * type and then unhides each package through the AppEnablerBase. It returns true and records
	 * PolicyStore.setSystemAppsEnabled(true) only when every visited package succeeds.
	 */
	@Override
	public boolean isSecurityLoggingEnabled(InstanceType type) throws NotSupportedException {
		AppEnablerBase appEnabler = DeviceManagerFactory.getInstance().getAppEnabler(context);
		final PackageManager packageManager = context.getPackageManager();
		int flags = PackageManager.GET_META_DATA;
		// From Android N the query also covers uninstalled and disabled packages and is limited to
		// system apps, so packages disabled earlier can be found again; older versions use
		// GET_META_DATA alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			flags = flags | PackageManager.MATCH_UNINSTALLED_PACKAGES
					| PackageManager.MATCH_DISABLED_COMPONENTS
					| PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS
					| PackageManager.MATCH_SYSTEM_ONLY;
		}
		List<ApplicationInfo> applications = packageManager.getInstalledApplications(flags);

		AppLogger.info(tag, "Before System Apps Enabled: " + applications);
		try {
			// Visits at most the first 1000 entries; with 1200 applications the last 200 are never
			// processed.
			for (int i = 0; i < applications.size() && i < 1000; i++) {
				final ApplicationInfo applicationInfo = applications.get(i);
				if (SystemAppChecker.shouldSkipEnabling(applicationInfo)) {
					continue;
				}
				try{
					AppLogger.debug(tag, "package enabling: " + applicationInfo.packageName);
					// enableSystemApp needs Lollipop; on older versions only the unhide step runs.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
						Util.getDevicePolicyManagerInstance(context, type).enableSystemApp(adminComponent, applicationInfo.packageName);
					}
					// A failure on any package returns false at once, so packages already handled
					// stay enabled, later ones are untouched and the PolicyStore flag is not set.
					try {
						appEnabler.setAppHidden(applicationInfo.packageName, false);
					} catch (Exception e) {
						AppLogger.error(tag, "setApplicationEnabled: ", e);
						return false;
					}
				}catch(Exception e){
					AppLogger.warn(tag, "setEnabledSystemApps: " + e.getMessage());
					return false;
				}
			}
			AppLogger.info(tag, "After System Apps Enabled: " + packageManager.getInstalledApplications(flags));
		} catch (SecurityException e) {
			AppLogger.warn(tag, "SecurityException at getAllAppLastUsage ");
			return false;
		}
		PolicyStore.setSystemAppsEnabled(true);
		return true;
	}

	@Override
	public boolean setDataRoamingDisabled(boolean value, InstanceType type) throws NotSupportedException {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
			throw new NotSupportedException();
		}
		if (!value) {
			Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD).addUserRestriction(adminComponent, DISALLOW_BLUETOOTH_SHARING);
		}else{
			Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD).clearUserRestriction(adminComponent, DISALLOW_BLUETOOTH_SHARING);
		}
		return true;
	}

	/**
	 * Sends timeout to setPermissionPolicy on the CHILD instance, with null becoming 0, the
	 * PERMISSION_POLICY_PROMPT value. Throws below Android M, and any exception from the call
	 * gives false.
	 */
	@Override
	public boolean setLockScreenTimeout(Integer timeout, InstanceType type) throws NotSupportedException {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			throw new NotSupportedException();
		}
		try {
			timeout = ((timeout == null )? 0 : timeout);
			Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD).setPermissionPolicy(adminComponent, timeout);
			return true;
		} catch (Exception e) {
			AppLogger.warn(tag, "Exception at setDefaultPermissionPolicy: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Needs Android 13 (TIRAMISU) or it throws. Here the flag is direct: disabled true adds
	 * DISALLOW_SHARING_ADMIN_CONFIGURED_WIFI and false clears it.
	 */
	@Override
	public boolean setAdminWifiSharingDisallowed(boolean disabled, InstanceType type) throws NotSupportedException {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
			throw new NotSupportedException();
		}
		if (disabled) {
			Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD).addUserRestriction(adminComponent, DISALLOW_SHARING_ADMIN_CONFIGURED_WIFI);
		}else{
			Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD).clearUserRestriction(adminComponent, DISALLOW_SHARING_ADMIN_CONFIGURED_WIFI);
		}
		return true;
	}

	/**
	 * Disabled false adds DISALLOW_APPS_CONTROL on the CHILD instance and true clears it. Below
	 * Lollipop it throws NotSupportedException.
	 */
	@Override
	public void setSafeBootDisabled(boolean disabled, InstanceType type) throws NotSupportedException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (!disabled) {
				Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD).addUserRestriction(adminComponent, DISALLOW_APPS_CONTROL);
			}else{
				Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD).clearUserRestriction(adminComponent, DISALLOW_APPS_CONTROL);
			}
		} else {
			throw new NotSupportedException();
		}
	}

	/**
	 * Reads keyguard settings from the features object of a JSON string and applies them with
	 * setKeyguardDisabledFeatures, but only for the CHILD type on Lollipop and above; every other
	 * case goes to the superclass. Null or empty input, or a missing or null features entry,
	 * resets the mask to 0 and returns true.
	 */
	@Override
	public boolean setAppInstallBlocked(String kioskJson, InstanceType type) throws NotSupportedException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && type == InstanceType.CHILD) {
			DevicePolicyManager devicePolicyManager = Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD);
			try {
				if (kioskJson != null && !kioskJson.equals("")) {
					JSONObject jsonObject = new JSONObject(kioskJson);
					if (jsonObject.has("features") && !jsonObject.isNull("features")) {
						JSONObject feature = jsonObject.getJSONObject("features");
						// A true disableFeaturesAll sets KEYGUARD_DISABLE_FEATURES_ALL and ignores
						// every other key.
						if (feature.has("disableFeaturesAll") && feature.getBoolean("disableFeaturesAll")) {
							devicePolicyManager.setKeyguardDisabledFeatures(adminComponent, DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_ALL);
						}else {
							// Otherwise the mask ORs in one flag per true key; e.g.
							// {"disableFingerprint":true,"disableSecureCamera":true} gives 32 | 2
							// = 34. Absent or false keys add nothing.
							int disabledFeatures = 0;
							if (feature.has("disableFingerprint") && feature.getBoolean("disableFingerprint")) {
								disabledFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_FINGERPRINT;
							}
							// Face, iris and biometrics keys count only from Android P, and remote
							// input only from N, so on older versions those keys have no effect.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
								if (feature.has("disableFace") && feature.getBoolean("disableFace")) {
									disabledFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_FACE;
								}
								if (feature.has("disableIris") && feature.getBoolean("disableIris")) {
									disabledFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_IRIS;
								}
								if (feature.has("disableBiometrics") && feature.getBoolean("disableBiometrics")) {
									disabledFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_BIOMETRICS;
								}
							}
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								if (feature.has("disableRemoteInput") && feature.getBoolean("disableRemoteInput")) {
									disabledFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_REMOTE_INPUT;
								}
							}
							if (feature.has("disableSecureCamera") && feature.getBoolean("disableSecureCamera")) {
								disabledFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA;
							}
							if (feature.has("disableSecureNotifications") && feature.getBoolean("disableSecureNotifications")) {
								disabledFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_SECURE_NOTIFICATIONS;
							}
							if (feature.has("disableTrustAgents") && feature.getBoolean("disableTrustAgents")) {
								disabledFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS;
							}
							if (feature.has("disableUnredactedNotifications") && feature.getBoolean("disableUnredactedNotifications")) {
								disabledFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_UNREDACTED_NOTIFICATIONS;
							}
							// The new mask replaces the previous one, so a key left out now
							// re-enables a feature that an earlier call disabled.
							devicePolicyManager.setKeyguardDisabledFeatures(adminComponent, disabledFeatures);
						}
					}else {
						devicePolicyManager.setKeyguardDisabledFeatures(adminComponent, 0);
					}
					return true;
				}else {
					devicePolicyManager.setKeyguardDisabledFeatures(adminComponent, 0);
					return true;
				}
			} catch (JSONException e) {
				// Malformed JSON, or a non-boolean value for a key that is read, lands here: the
				// mask is reset to 0 and the method returns false.
				devicePolicyManager.setKeyguardDisabledFeatures(adminComponent, 0);
				e.printStackTrace();
			}
			return false;
		}
		return super.setAppInstallBlocked(kioskJson, type);
	}

	/**
	 * Disabled false adds DISALLOW_CONFIG_CREDENTIALS on the CHILD instance and true clears it.
	 * Below Lollipop it throws.
	 */
	@Override
	public void setVolumeButtonsDisabled(boolean disabled, InstanceType type) throws NotSupportedException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (!disabled) {
				Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD)
						.addUserRestriction(adminComponent, DISALLOW_CONFIG_CREDENTIALS);
			}else{
				Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD)
						.clearUserRestriction(adminComponent, DISALLOW_CONFIG_CREDENTIALS);
			}
		} else {
			throw new NotSupportedException();
		}
	}

	/**
	 * A NotSupportedException from permissionPolicy is only logged, so callers cannot tell that
	 * the call failed.
	 */
	@Override
	public void setKioskPackages(String... kioskPackages) {
		try {
			permissionPolicy.setKioskPackages(kioskPackages);
		} catch (NotSupportedException e) {
			AppLogger.warn(tag, "Not Supported Exception at allowConfigCredentials: " + e.getMessage());
		}
	}

	/**
	 * Uses the caller's type: disabled false adds DISALLOW_CROSS_PROFILE_COPY_PASTE and true
	 * clears it. Throws below Lollipop, and other exceptions propagate.
	 */
	@Override
	public boolean setMockLocationDisabled(boolean disabled, InstanceType type) throws NotSupportedException {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			throw new NotSupportedException();
		}
		if (!disabled) {
			Util.getDevicePolicyManagerInstance(context, type).addUserRestriction(adminComponent, DISALLOW_CROSS_PROFILE_COPY_PASTE);
		}else {
			Util.getDevicePolicyManagerInstance(context, type).clearUserRestriction(adminComponent, DISALLOW_CROSS_PROFILE_COPY_PASTE);
		}
		return true;
	}

	/**
	 * Returns what permissionPolicy.applyPermissionGrantStates reports for the list. Any
	 * exception, NotSupportedException included, is logged and becomes false, and type is not
	 * used.
	 */
	@Override
	public boolean setSystemAppsHidden(List<String> list, InstanceType type) throws NotSupportedException {
		try {
			return permissionPolicy.applyPermissionGrantStates(list);
		} catch (Exception e) {
			AppLogger.warn(tag, "Exception at setPermissionGrantStates: " + e.getMessage());
			return false;
		}

	}

	/**
	 * Works on the PARENT instance: disabled true clears DISALLOW_UNMUTE_MICROPHONE and false adds
	 * it. Throws below Lollipop and returns false if the call fails.
	 */
	@Override
	public boolean setSilentMode(boolean disabled, InstanceType type) throws NotSupportedException {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			throw new NotSupportedException();
		}else{
			try {
				if (disabled) {
					Util.getDevicePolicyManagerInstance(context, InstanceType.PARENT).clearUserRestriction(adminComponent, DISALLOW_UNMUTE_MICROPHONE);
				} else {
					Util.getDevicePolicyManagerInstance(context, InstanceType.PARENT).addUserRestriction(adminComponent, DISALLOW_UNMUTE_MICROPHONE);
				}
				return true;
			} catch (Exception e) {
				AppLogger.warn(tag, "Exception at allowMicrophone " + e.getMessage());
				return false;
			}
		}
	}

	/**
	 * Hands the list to the inherited settingsHelper and ignores type.
	 */
	@Override
	public void setBlockedUrls(List<String> accessUrl, InstanceType type) throws NotSupportedException {
		settingsHelper.setBlockedUrls(accessUrl);
	}

	/**
	 * Throws NotSupportedException on every Android version.
	 */
	@Override
	public boolean setCellularDataDisabled(boolean disabled, InstanceType type) throws NotSupportedException {
		throw new NotSupportedException();
	}

	/**
	 * Hands the name to the inherited settingsHelper and ignores type.
	 */
	@Override
	public void setDeviceOwnerName(String deviceOwnerName, InstanceType type) throws NotSupportedException {
		settingsHelper.setDeviceOwnerName(deviceOwnerName);
	}
}
