package policy;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.policy.AppEnablerBase;

/**
 * Hides apps on Knox devices by disabling them through ApplicationPolicy. The disabled packages
 * are kept in the preferences so that restoreHiddenApps enables exactly those again.
 */
public class SamsungAppEnabler extends AppEnablerBase {

    private static final String TAG = "SamsungAppEnabler";

    private final Context context;
    private final PreferenceStore settings;

    public SamsungAppEnabler(Context context) {
        super(context);
        this.context = context;
        settings = new PreferenceStore(context);
    }

    private ApplicationPolicy policy() {
        return EnterpriseDeviceManager.getInstance(context).getApplicationPolicy();
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isAppHidden(String packageName) {
        try {
            return !policy().getApplicationStateEnabled(packageName);
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "isAppHidden: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void setAppHidden(String packageName, boolean hidden) {
        try {
            if (hidden) {
                policy().setDisableApplication(packageName);
            } else {
                policy().setEnableApplication(packageName);
            }
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "setAppHidden: " + e.getMessage());
        }
    }

    /** Disables every launchable app except the whitelist and this agent. */
    @Override
    public void hideApps(List<String> whitelist) {
        Set<String> hidden = new HashSet<>(settings.getHiddenApps());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = context.getPackageManager();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            String packageName = info.activityInfo.packageName;
            if (packageName.equals(context.getPackageName())
                    || (whitelist != null && whitelist.contains(packageName))
                    || hidden.contains(packageName)) {
                continue;
            }
            setAppHidden(packageName, true);
            hidden.add(packageName);
        }
        settings.setHiddenApps(hidden);
    }

    @Override
    public void hideIfNotCompliant(String packageName) {
        if (settings.getHiddenApps().isEmpty() || packageName.equals(context.getPackageName())) {
            return;
        }
        Set<String> hidden = new HashSet<>(settings.getHiddenApps());
        setAppHidden(packageName, true);
        hidden.add(packageName);
        settings.setHiddenApps(hidden);
    }

    @Override
    public void restoreHiddenApps() {
        Set<String> hidden = new HashSet<>(settings.getHiddenApps());
        for (String packageName : hidden) {
            setAppHidden(packageName, false);
        }
        settings.setHiddenApps(new HashSet<String>());
    }
}
