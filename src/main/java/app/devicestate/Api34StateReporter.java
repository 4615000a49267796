package app.devicestate;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lannomex.android.bormdm.app.AppLogger;

/**
 * Android 14 and later: the installer of a package comes from its install source (the deprecated
 * getInstallerPackageName may be refused for other apps' packages).
 */
@TargetApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
public class Api34StateReporter extends MultiSimStateReporter {

    public Api34StateReporter(Context context) {
        super(context);
    }

    @Override
    public String getInstallerPackageName(boolean logResult, String packageName) {
        String installer = null;
        try {
            InstallSourceInfo source = context.getPackageManager().getInstallSourceInfo(packageName);
            installer = source.getInstallingPackageName();
        } catch (PackageManager.NameNotFoundException | SecurityException e) {
            AppLogger.debug(TAG, "No install source for " + packageName + ": " + e.getMessage());
        }
        if (logResult) {
            AppLogger.debug(TAG, "installer of " + packageName + ": " + installer);
        }
        return installer;
    }
}
