/*
 * Applies device restrictions and settings through the platform DevicePolicyManager on behalf of
 * the admin component, using the devicePolicyManager, adminComponent and systemManager fields
 * inherited from RestrictionPolicy2. Each boolean "allow" flag maps to a user restriction: false
 * adds the restriction and true clears it. Settings, time zone, lock task flags and package lists
 * are passed straight to the matching DevicePolicyManager call.
 */
package app.devicepolicy;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

import java.util.List;

/** Works for Android 9 devices */
@TargetApi(Build.VERSION_CODES.P)
public class DeviceOwnerManager extends RestrictionPolicy2 {
	private static final String TAG = "DODeviceMan28";

	public DeviceOwnerManager(Context context){
		super(context);
	}

	@Override
	public boolean allowPrinting(boolean mode, Util.InstanceType instance) throws NotSupportedException {
		// The mapping is inverted: mode false means printing is not allowed, so DISALLOW_PRINTING
		// is added. The method always returns true, and exceptions from the policy manager reach
		// the caller.
		if(!mode)
			devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_PRINTING);
		else
			devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_PRINTING);
		return true;
	}

	@Override
	public void setLockTaskFeatureFlags(int options) {
		// options is handed unchanged to setLockTaskFeatures as a bit set of lock task feature
		// flags.
		devicePolicyManager.setLockTaskFeatures(adminComponent, options);
	}

	@Override
	public void allowAirplaneMode(boolean mode, Util.InstanceType instance) {
		try {
			// When systemManager is present it handles the request, and the user restriction is
			// left as it is.
			if(systemManager != null) systemManager.allowAirplaneMode(mode, instance);
			else {
				if(!mode)
					devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_AIRPLANE_MODE);
				else
					devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_AIRPLANE_MODE);
			}
		} catch (Exception ex) {
			// Failures are only logged, so the caller cannot tell whether airplane mode changed.
			AppLogger.warning(TAG, "Exception at allowAirplaneMode: " +  ex.getMessage());
		}
	}

	@Override
	public void applyScreenOffTimeout(int duration, Util.InstanceType instance) throws NotSupportedException {
		// duration is taken in seconds and written in milliseconds, e.g. 30 becomes the string
		// "30000".
		devicePolicyManager.setSystemSetting(adminComponent, Settings.System.SCREEN_OFF_TIMEOUT, String.valueOf(duration*1000));
	}

	@Override
	public void setTimeZone(String timeZoneId, Util.InstanceType instance) {
		devicePolicyManager.setTimeZone(adminComponent, timeZoneId);
	}

	@Override
	public boolean allowCrashReport(boolean mode, Util.InstanceType instance) {
		// Stays false unless the restriction call returns without throwing.
		boolean result = false;

		try {
			if(mode)
				devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS);
			else
				devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS);
			result = true;
		} catch (SecurityException secException) {
			AppLogger.warning(TAG, "SecurityException at allowCrashReport: " + secException.getMessage());
		} catch (Exception ex) {
			AppLogger.warning(TAG, "Exception at allowCrashReport: " + ex.getMessage());
		}
		return result;
	}

	@Override
	public void applyMeteredDataDisabledPackages(List<String> packageList, Util.InstanceType instance) throws NotSupportedException {
		// The list returned by setMeteredDataDisabledPackages, which names packages that could not
		// be restricted, is not used.
		devicePolicyManager.setMeteredDataDisabledPackages(adminComponent, packageList);
	}

	@Override
	public void keepPackagesOffMeteredData(List<String> packageList, Util.InstanceType instance) throws NotSupportedException {
		// Makes the same call as applyMeteredDataDisabledPackages, so the two methods have the
		// same effect.
		devicePolicyManager.setMeteredDataDisabledPackages(adminComponent, packageList);
	}
}
