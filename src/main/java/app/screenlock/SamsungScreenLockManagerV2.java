/*
 * Same Knox-based forced password change as SamsungScreenLockManager, but built on
 * ParentScreenLockManager, so that class's parent-profile password check and quality setting apply
 * as well.
 */
package app.screenlock;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ExchangeManager;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;

public class SamsungScreenLockManagerV2 extends ParentScreenLockManager {

	private PasswordPolicy passwordPolicy;
	private EnterpriseDeviceManager enterpriseManager;

	public SamsungScreenLockManagerV2(Context context) {
		super(context);
		enterpriseManager = new ExchangeManager(context).getEnterpriseDeviceManager();
	}

	@Override
	public boolean enforcePasswordChange() {
		boolean result = false;

		// Fetched from Knox once, on the first call, and reused after that.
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
