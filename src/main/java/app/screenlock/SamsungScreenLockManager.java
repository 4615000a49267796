/*
 * Screen-lock manager that can force a password change through the Knox PasswordPolicy of the
 * EnterpriseDeviceManager obtained from ExchangeManager.
 */
package app.screenlock;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ExchangeManager;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;

public class SamsungScreenLockManager extends ScreenLockManager {

	private PasswordPolicy passwordPolicy;
	private EnterpriseDeviceManager enterpriseManager;

	public SamsungScreenLockManager(Context context) {
		super(context);
		enterpriseManager = new ExchangeManager(context).getEnterpriseDeviceManager();
	}

	@Override
	public boolean enforcePasswordChange() {
		boolean result = false;

		// The policy is fetched on first use and kept for later calls.
		if (passwordPolicy == null) {
			passwordPolicy = enterpriseManager.getPasswordPolicy();
		}

		try {
			passwordPolicy.enforcePwdChange();
			result = true;
		} catch (SecurityException e) {
			AppLogger.warn("SamsungScreenLockMan", "SecurityException: " + e.getMessage());
		}
		return result;
	}

}
