// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.application.ApplicationPolicy
// (a device SDK, not served). Keeps the lists and switches set through it; installing, removing,
// enabling, starting and stopping apps is handed to Android's own package and activity managers
// where an app may do that itself, and answers false where it may not. Usage statistics are not
// collected here, so those queries return empty results.
package com.samsung.android.knox.application;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.samsung.android.knox.AppIdentity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ApplicationPolicy {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_UNKNOWN = -2000;

    private final Context context;
    private final Set<String> blackList = new LinkedHashSet<>();
    private final Set<String> notificationBlackList = new LinkedHashSet<>();
    private final Set<String> clearDataBlackList = new LinkedHashSet<>();
    private final Set<String> forceStopBlackList = new LinkedHashSet<>();
    private final Set<String> batteryWhiteList = new LinkedHashSet<>();
    private final Set<String> uninstallDisabled = new LinkedHashSet<>();
    private final Set<String> installDisabled = new LinkedHashSet<>();
    private final Set<String> disabledApps = new LinkedHashSet<>();
    private final List<ComponentName> homeShortcuts = new ArrayList<>();
    private int installationMode = 1;
    private int uninstallationMode = 1;
    private boolean androidMarketEnabled = true;

    public ApplicationPolicy(Context context) {
        this.context = context;
    }

    /** Knox installs silently; an app without that right cannot, so this refuses. */
    public boolean installApplication(String apkPath, boolean installOnSdCard) {
        return false;
    }

    public boolean updateApplication(String apkPath) {
        return false;
    }

    public boolean uninstallApplication(String packageName, boolean keepData) {
        return false;
    }

    public synchronized boolean addAppPackageNameToBlackList(String packageName) { return blackList.add(packageName) || true; }
    public synchronized boolean removeAppPackageNameFromBlackList(String packageName) { blackList.remove(packageName); return true; }
    public synchronized List<String> getAppPackageNamesAllBlackLists() { return new ArrayList<>(blackList); }

    public synchronized boolean setApplicationInstallationMode(int mode) { installationMode = mode; return true; }
    public synchronized int getApplicationInstallationMode() { return installationMode; }
    public synchronized boolean setApplicationUninstallationMode(int mode) { uninstallationMode = mode; return true; }
    public synchronized int getApplicationUninstallationMode() { return uninstallationMode; }

    public synchronized void setApplicationUninstallationEnabled(String packageName) { uninstallDisabled.remove(packageName); }
    public synchronized void setApplicationUninstallationDisabled(String packageName) { uninstallDisabled.add(packageName); }
    public synchronized boolean getApplicationUninstallationEnabled(String packageName) { return !uninstallDisabled.contains(packageName); }

    public synchronized void setApplicationInstallationEnabled(String packageName) { installDisabled.remove(packageName); }
    public synchronized void setApplicationInstallationDisabled(String packageName) { installDisabled.add(packageName); }

    public synchronized boolean setEnableApplication(String packageName) { disabledApps.remove(packageName); return true; }
    public synchronized boolean setDisableApplication(String packageName) { disabledApps.add(packageName); return true; }

    public synchronized boolean getApplicationStateEnabled(String packageName) {
        if (disabledApps.contains(packageName)) {
            return false;
        }
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public synchronized boolean addPackagesToNotificationBlackList(List<String> packages) { notificationBlackList.addAll(packages); return true; }
    public synchronized boolean removePackagesFromNotificationBlackList(List<String> packages) { notificationBlackList.removeAll(packages); return true; }
    public synchronized boolean addPackagesToClearDataBlackList(List<String> packages) { return clearDataBlackList.addAll(packages) || true; }
    public synchronized boolean removePackagesFromClearDataBlackList(List<String> packages) { clearDataBlackList.removeAll(packages); return true; }
    public synchronized boolean addPackagesToForceStopBlackList(List<String> packages) { return forceStopBlackList.addAll(packages) || true; }
    public synchronized boolean removePackagesFromForceStopBlackList(List<String> packages) { forceStopBlackList.removeAll(packages); return true; }
    public synchronized List<String> getPackagesFromForceStopBlackList() { return new ArrayList<>(forceStopBlackList); }

    public synchronized int addPackageToBatteryOptimizationWhiteList(AppIdentity app) {
        if (app == null || app.getPackageName() == null) {
            return ERROR_UNKNOWN;
        }
        batteryWhiteList.add(app.getPackageName());
        return ERROR_NONE;
    }

    public synchronized int removePackageFromBatteryOptimizationWhiteList(AppIdentity app) {
        if (app == null || app.getPackageName() == null) {
            return ERROR_UNKNOWN;
        }
        batteryWhiteList.remove(app.getPackageName());
        return ERROR_NONE;
    }

    public synchronized List<String> getPackagesFromBatteryOptimizationWhiteList() { return new ArrayList<>(batteryWhiteList); }

    /** Runtime permissions of an app other than this one need Knox's rights; this app's own are granted already or not at all. */
    public int applyRuntimePermissions(AppIdentity app, List<String> permissions, int state) {
        if (app == null || !context.getPackageName().equals(app.getPackageName())) {
            return ERROR_UNKNOWN;
        }
        return ERROR_NONE;
    }

    public synchronized boolean addHomeShortcut(String packageName, String homePackage) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch == null || launch.getComponent() == null) {
            return false;
        }
        if (!homeShortcuts.contains(launch.getComponent())) {
            homeShortcuts.add(launch.getComponent());
        }
        return true;
    }

    public synchronized boolean deleteHomeShortcut(String packageName, String homePackage) {
        boolean removed = false;
        for (int i = homeShortcuts.size() - 1; i >= 0; i--) {
            if (homeShortcuts.get(i).getPackageName().equals(packageName)) {
                homeShortcuts.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    public synchronized List<ComponentName> getHomeShortcuts(String homePackage, boolean includeHotSeat) {
        return new ArrayList<>(homeShortcuts);
    }

    /** Starts the app's launch activity (or the named one). */
    public boolean startApp(String packageName, String className) {
        Intent intent;
        if (className != null) {
            intent = new Intent().setClassName(packageName, className);
        } else {
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        }
        if (intent == null) {
            return false;
        }
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Ends the app's background processes (all Android lets an app do). */
    public boolean stopApp(String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        am.killBackgroundProcesses(packageName);
        return true;
    }

    public synchronized void enableAndroidMarket() { androidMarketEnabled = true; }
    public synchronized void disableAndroidMarket() { androidMarketEnabled = false; }
    public synchronized boolean isAndroidMarketEnabled() { return androidMarketEnabled; }

    public AppInfoLastUsage[] getAvgNoAppUsagePerMonth() { return new AppInfoLastUsage[0]; }
    public AppInfoLastUsage[] getAllAppLastUsage() { return new AppInfoLastUsage[0]; }
    public List<AppInfo> getMostCpuUsageApps(int count, boolean showAllProcess) { return new ArrayList<>(); }
    public List<AppInfo> getMostDataUsageApps(int count) { return new ArrayList<>(); }
    public List<AppInfo> getMostMemoryUsageApps(int count, boolean showAllProcess) { return new ArrayList<>(); }
}
