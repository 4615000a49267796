/*
 * Manages apps through the PackageManager and an ApplicationManager helper. It toggles enabled
 * state, installs and uninstalls packages with callbacks that log or report the outcome, and
 * restarts an app by disabling then re-enabling it. The ApplicationManager is created once in the
 * constructor and shared by install and uninstall. Each of those registers a new listener on it
 * before starting its operation, so the most recently registered listener receives the result.
 * Availability and readiness are always reported as true.
 */
package app.policy;

import android.content.Context;
import android.content.pm.PackageManager;

import apihelper.ApplicationManager;
import apihelper.OnDeletedPackaged;
import apihelper.OnInstalledPackaged;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.Util.InstanceType;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppInfo;

public class SystemAppPolicy extends AppManager { 

	private Context context;
	private PreferenceStore settings;
	private PackageManager packageManager;
	/**
	 * Stays null if its constructor throws NoSuchMethodException. Later uninstall calls then hit a
	 * NullPointerException that is caught, and install calls hit an exception that runs onFailure,
	 * so both report failure.
	 */
	private ApplicationManager appManager;

	public SystemAppPolicy(Context context) {
		super(context);
		this.context = context;
		settings = new PreferenceStore(context);

		packageManager = context.getPackageManager();
		try {
			appManager = new ApplicationManager(context);
		} catch (NoSuchMethodException e) {
			AppLogger.e("SystemAppManager", "NoSuchMethodException at constructor", e);
		}
	}

	private boolean uninstallPackage(final String packageName, boolean keepData) {
		try {

			// The listener captures packageName for its log lines, and both callback variants end
			// in logDeleted or logDeleteFailure.
			appManager.setOnDeletedPackaged(new OnDeletedPackaged() {
				
				@Override
				public void packageDeleted(boolean succeed) {
					if(succeed)
						logDeleted();
					else
						logDeleteFailure("");
				}
				@Override
				public void packageDeleted(String packageName, int returnCode) {
					// return code 1 means the package was deleted
					if(returnCode == 1)
						logDeleted();
					else
						logDeleteFailure("error code: "+returnCode);
				}
				
				private void logDeleteFailure(String message) {
					AppLogger.w("SystemAppManager", packageName + " cannot be deleted: "+message);
				}
				
				private void logDeleted() {
					AppLogger.d("SystemAppManager", packageName + " is deleted.");
				}
			});
		}catch(SecurityException | NullPointerException e) {
			AppLogger.w("SystemAppManager", "Cannot create application manager: "+e);
			return false;
		}
		try {
			// True only means the request was issued; the deletion outcome arrives later through
			// the listener and is only logged.
			appManager.uninstallPackage(packageName, keepData);
			return true;
		} catch (Exception e) {
			AppLogger.w("SystemAppManager", "Cannot delete app: "+e);
		}
		return false;
	}

	/**
	 * Both runnables may be null; at most one of them runs: from the install callback, or
	 * onFailure when the install cannot start.
	 */
	private void installPackage(String packageName, final Runnable onSuccess, final Runnable onFailure) {
		try {
			// The listener is registered before installPackage starts, so it is already in place
			// when the install result is delivered.
			appManager.setOnInstalledPackaged(new OnInstalledPackaged() {
				@Override
				public void packageInstalled(String packageName, int returnCode) {
					// return code 1 means the install succeeded
					if(returnCode == 1) {
						AppLogger.i("SystemAppManager", "Data app install succeeded");
						if(onSuccess != null)
							onSuccess.run();
					} else {
						AppLogger.i("SystemAppManager", "Data app install failed: "+returnCode);
						if(onFailure != null)
							onFailure.run();
					}
				}
			});
			appManager.installPackage(packageName);
		} catch (Exception e) {
			AppLogger.e("SystemAppManager", "Exception at installDataApp", e);
			if(onFailure != null)
				onFailure.run();
		}
	}
	
	
	@Override
	public void setAppEnabled(String packageName, boolean enabled, InstanceType deviceOwner) {
		try {
			// The flags argument 0 passes no extra options. enabled=true sets the explicit enabled
			// state rather than the default one.
			int newState = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED ;
			packageManager.setApplicationEnabledSetting(packageName, newState, 0);
			
			AppLogger.v("SystemAppManager", packageName + " enabled="+enabled);
		} catch (IllegalArgumentException e) {
			AppLogger.w("SystemAppManager", "Cannot find: " + packageName);
		}
	}
	
	@Override
	public boolean isAppEnabled(String packageName) {
		try {
			// Any state other than explicitly disabled counts as enabled, the default state
			// included, and an unknown package also reports true.
			return packageManager.getApplicationEnabledSetting(packageName) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		} catch (IllegalArgumentException e) {
			AppLogger.w("SystemAppManager", "Cannot find: " + packageName);
			return true; 
		} 
	}
	
	@Override
	public boolean stopApp(String packageName) {
		// Cycling through the disabled state is what stops the running app. The result is always
		// true because setAppEnabled only logs a missing package.
		setAppEnabled(packageName, false, InstanceType.CHILD);
		setAppEnabled(packageName, true, InstanceType.CHILD);
		return true; 
	}
	
	@Override
	public void uninstallApp(AppInfo app) {
		uninstallPackage(app.getPackageName(), false);
	}
	
	@Override
	public boolean isAvailable() {
		return true;
	}
	
	@Override
	public boolean isReady() {
		return true;
	}
	
	@Override
	public void setMarketEnabled(boolean enabled, InstanceType deviceOwner) {
		// The fixed store package is toggled like any other app and gets the same missing-package
		// handling.
		String packageName = "com.android.vending";
		setAppEnabled(packageName, enabled, deviceOwner);
	}
	
	@Override
	public boolean setPackageBlacklisted(String packageName, boolean enabled,  InstanceType deviceOwner) throws NotSupportedException {
		return true;
	}
	
	@Override
	public void installApp(final AppInfo appInfo, String packageName, boolean requiredState) {
		// When requiredState is true, the package is installed and only failure triggers extra
		// work: a failure result is sent and finish(false) is called, while success runs nothing
		// more here. Otherwise nothing is installed; the app status is recorded and
		// updateState(true) is called.
		if(requiredState)
		{
			installPackage(packageName, null, new Runnable() {
				@Override
				public void run() {
					new AppPushResultSender(context).sendFailureResult(appInfo, "Cannot install " + appInfo.getPackageName());
					finish(false);
				}
			});
		}
		else
		{
			setAppStatus(0, appInfo.getStatus());
			updateState(true);
		}
	}
}
