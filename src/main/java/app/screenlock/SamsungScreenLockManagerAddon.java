/*
 * Forces a password change by calling enforcePwdChange by name through SamsungPolicy, which is set
 * up with "getPasswordPolicy", instead of using the Knox classes of the parent class.
 */
package app.screenlock;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;

import app.reflect.LoginServiceBinder;
import app.reflect.SamsungPolicy;

public class SamsungScreenLockManagerAddon extends SamsungScreenLockManager {

	private final SamsungPolicy passwordHelper;
	private final Context context;

	public SamsungScreenLockManagerAddon(Context context) {
		super(context);
		this.context = context;
		passwordHelper = new SamsungPolicy(context, "getPasswordPolicy");
	}

	@Override
	public boolean enforcePasswordChange() {
		// The bind happens on every attempt, even when the policy call that follows is denied.
		LoginServiceBinder.bind(context);
		boolean result = false;
		try {
			passwordHelper.invokeMethod("enforcePwdChange");
			result = true;
		} catch (SecurityException e) {
			AppLogger.warn("SamScreenLockManAddon", "SecurityException: " + e.getMessage());
		}
		return result;
	}
}
