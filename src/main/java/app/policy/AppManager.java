package app.policy;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.lannomex.android.bormdm.app.AppBlockController;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.lannomex.android.bormdm.app.management.app.AppUsageDuration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.devicepolicy.ActivityLauncher;
import app.policy2.PolicyManager;

/**
 * App management without any owner or vendor rights: what a plain app can do through
 * PackageManager, intents and the download manager. Device-owner, system and Knox managers extend
 * it and replace the operations their rights allow; an operation that needs rights throws
 * NotSupportedException here.
 *
 * Each operation has one name that subclasses override; callers also use a few other names for
 * the same operation, which hand on to it (listed beside each one).
 */
public class AppManager {

    private static final String TAG = "AppManager";

    /** Shared by all instances, since managers are created per call. */
    private static volatile boolean installAllowed = true;
    private static volatile boolean downloadPending = false;
    private static volatile boolean appListChanged = false;
    private static volatile int lastProgress = -1;
    private static volatile int lastStatus = -1;

    protected final Context context;
    protected final AppInfoManager appInfoHelper;
    private AppManagerHelper downloadHelper;

    public AppManager(Context context) {
        this.context = context;
        this.appInfoHelper = new AppInfoManager(context);
    }

    protected AppManagerHelper getDownloadHelper() {
        if (downloadHelper == null) {
            downloadHelper = DeviceManagerFactory.getInstance().createAppManagerHelper(this, context);
        }
        return downloadHelper;
    }

    // ---- state of the running install/uninstall ----

    /** Records the progress (percent) and, when not -1, the new status of the current app. */
    protected void reportProgressInternal(int progress, int status) {
        lastProgress = progress;
        if (status != -1) {
            lastStatus = status;
        }
        AppLogger.debug(TAG, "progress=" + progress + ", status=" + status);
    }

    /** Same as reportProgressInternal. */
    public void updateInstallStatus(int progress, int status) {
        reportProgressInternal(progress, status);
    }

    /** Same as reportProgressInternal. */
    public void updateAppStatus(int progress, int status) {
        reportProgressInternal(progress, status);
    }

    /** Same as reportProgressInternal. */
    protected void setAppStatus(int progress, int status) {
        reportProgressInternal(progress, status);
    }

    /** Ends the running operation: the next install may start and the app list is stale. */
    protected void finish(boolean success) {
        AppLogger.debug(TAG, "finish: success=" + success);
        downloadPending = false;
        appListChanged = true;
        installAllowed = true;
    }

    /** Same as finish. */
    protected void updateState(boolean success) {
        finish(success);
    }

    public int getLastProgress() {
        return lastProgress;
    }

    public int getLastStatus() {
        return lastStatus;
    }

    public void setInstallAllowed(boolean allowed) {
        installAllowed = allowed;
    }

    public boolean isAppInstallAllowed() {
        return installAllowed;
    }

    public void setDownloadPending(boolean pending) {
        downloadPending = pending;
    }

    public boolean isDownloadPending() {
        return downloadPending;
    }

    public void refreshAppList(boolean changed) {
        appListChanged = changed;
    }

    /** Same as refreshAppList. */
    public void setAppListChanged(boolean changed) {
        refreshAppList(changed);
    }

    public boolean isAppListChanged() {
        return appListChanged;
    }

    // ---- what this manager can do ----

    public boolean isSupported() {
        return true;
    }

    public void ensureSupported(String packageName) throws NotSupportedException {
        if (!isSupported()) {
            throw new NotSupportedException();
        }
    }

    /** True when the manager can block and unblock apps itself (this one through AppBlockController). */
    public boolean isAvailable() {
        return true;
    }

    public boolean isReady() {
        return false;
    }

    /** False while the download provider, which every install from a URL needs, is disabled. */
    public boolean isEnabled() {
        try {
            int state = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public boolean supportsSilentInstall() {
        return false;
    }

    /** Same as supportsSilentInstall. */
    public boolean canInstallSilently() {
        return supportsSilentInstall();
    }

    public boolean supportsSilentUninstall() {
        return supportsSilentInstall();
    }

    // ---- installed packages ----

    /** A null version code accepts any installed version. */
    public boolean isPackageInstalled(String packageName, Integer versionCode) {
        long installed = getInstalledVersionCode(packageName);
        if (installed < 0) {
            return false;
        }
        return versionCode == null || installed == versionCode.longValue();
    }

    /** Same as isPackageInstalled. */
    public boolean isInstalled(String packageName, Integer versionCode) {
        return isPackageInstalled(packageName, versionCode);
    }

    /** Same as isPackageInstalled. */
    public boolean isAppInstalled(String packageName, Integer versionCode) {
        return isPackageInstalled(packageName, versionCode);
    }

    /** Same as isPackageInstalled. */
    public boolean isApplicationInstalled(String packageName, Integer versionCode) {
        return isPackageInstalled(packageName, versionCode);
    }

    /** Same as isPackageInstalled. */
    public boolean checkInstalled(String packageName, Integer versionCode) {
        return isPackageInstalled(packageName, versionCode);
    }

    /** Same as isPackageInstalled. */
    public boolean isInstalledWithVersion(String packageName, Integer versionCode) {
        return isPackageInstalled(packageName, versionCode);
    }

    /** -1 when the package is not installed. */
    protected long getInstalledVersionCode(String packageName) {
        if (packageName == null) {
            return -1;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** A requested version is refused when the device already has a newer one. */
    public boolean isVersionAllowed(String packageName, Integer versionCode) {
        if (versionCode == null) {
            return true;
        }
        return getInstalledVersionCode(packageName) <= versionCode;
    }

    public boolean isInstallAllowed(String packageName, Integer versionCode) {
        return !isPackageInstalled(packageName, versionCode) && isVersionAllowed(packageName, versionCode);
    }

    /** Version code of this agent. */
    public int getVersionCode() {
        return (int) getInstalledVersionCode(context.getPackageName());
    }

    public String getAppName(String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    public List<ApplicationInfo> getInstalledApplications() {
        return context.getPackageManager().getInstalledApplications(0);
    }

    public List<String> getAllAppPackages() {
        List<String> packages = new ArrayList<>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            packages.add(info.packageName);
        }
        return packages;
    }

    /** Up to maxItems system apps with name, version and enabled state. */
    public JSONArray getSystemApps(int maxItems) throws JSONException {
        PackageManager pm = context.getPackageManager();
        JSONArray result = new JSONArray();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            if (result.length() >= maxItems) {
                break;
            }
            ApplicationInfo app = info.applicationInfo;
            if (app == null || (app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                continue;
            }
            JSONObject json = new JSONObject();
            json.put("packageName", info.packageName);
            json.put("appName", pm.getApplicationLabel(app).toString());
            json.put("versionName", info.versionName);
            json.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
            json.put("enabled", app.enabled);
            result.put(json);
        }
        return result;
    }

    /** True when an app installed by the agent is still on the device. */
    public boolean hasManagedApps() {
        for (AppInfo app : appInfoHelper.getAll()) {
            if (app.isMdmApp() && isPackageInstalled(app.getPackageName(), null)) {
                return true;
            }
        }
        return false;
    }

    // ---- install ----

    /**
     * Downloads the app when needed, then installs it: a download started here is followed until
     * the download manager reports it, and the file is installed (silently when the push asked for
     * it) or the failure is reported.
     */
    public void startInstall(final AppInfo app) {
        getDownloadHelper().downloadApp(app);
        if (app.getStatus() != AppInfo.STATUS_DOWNLOADING || app.getDownloadId() < 0) {
            return;
        }
        FileDownloadReceiver receiver = new FileDownloadReceiver(context) {
            @Override
            public void onFileDownloaded(String path) {
                app.setPath(path);
                app.setStatus(AppInfo.STATUS_UNSUCCESSFUL);
                appInfoHelper.saveInfo(app);
                setDownloadPending(false);
                installApp(app, path, app.getSilentInstallStatus() == AppInfo.SILENT_INSTALL_STATUS_NOT_INSTALLED
                        || app.getSilentInstallStatus() == AppInfo.SILENT_INSTALL_STATUS_INSTALLED_BEFORE);
            }

            @Override
            public void onDownloadFailed() {
                handleDownloadFailure(app);
            }
        };
        receiver.setDownloadId(app.getDownloadId());
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(receiver, filter);
        }
    }

    /** Same as startInstall. */
    public void installApp(AppInfo app) {
        startInstall(app);
    }

    /** Same as startInstall. */
    public void installFromQueue(AppInfo app) {
        startInstall(app);
    }

    /**
     * Installs the downloaded file. Without rights the platform installer asks the user, so the
     * silent flag cannot be honoured here.
     */
    public void installApp(AppInfo app, String path, boolean silent) {
        AppLogger.info(TAG, "install: path=" + path + ", silent=" + silent);
        try {
            Uri uri = androidx.core.content.FileProvider.getUriForFile(context, "com.deskcenter.mobile.provider", new File(path));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
            reportProgressInternal(0, app.getStatus());
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception at install " + e.getMessage());
            new AppPushResultSender(context).sendFailureResult(app, "Cannot start installer: " + e.getMessage());
            finish(false);
        }
    }

    /** Same as installApp(AppInfo, String, boolean). */
    public void installFromFile(AppInfo app, String path, boolean silent) {
        installApp(app, path, silent);
    }

    /** Installs the apps whose silent install is still pending. */
    public void installPendingApps() throws NotSupportedException {
        if (!supportsSilentInstall()) {
            throw new NotSupportedException();
        }
        for (AppInfo app : appInfoHelper.getSilentInstallPending()) {
            if (app.getPath() != null && !app.getPath().isEmpty()) {
                installApp(app, app.getPath(), true);
            }
        }
    }

    /** Same as installPendingApps. */
    public void checkSilentInstalls() throws NotSupportedException {
        installPendingApps();
    }

    /** Installs a new version of this agent from the given file. */
    public boolean updateApplication(String path) throws NotSupportedException {
        if (path == null || !new File(path).exists()) {
            return false;
        }
        AppInfo self = appInfoHelper.findSelfInfo();
        if (self == null) {
            self = new AppInfo(context.getPackageName(), AppInfo.STATUS_SUCCESSFUL, AppInfo.TYPE_SELF_UPDATE, null);
        }
        installApp(self, path, supportsSilentInstall());
        return true;
    }

    public void handleDownloadFailure(AppInfo app) {
        app.setStatus(AppInfo.STATUS_NEED_DOWNLOAD);
        appInfoHelper.saveInfo(app);
        new AppPushResultSender(context).sendFailureResult(app, "Download failed");
        finish(false);
    }

    /** Drops the record of an install that will not finish. */
    public void cancelInstall(AppInfo app) {
        forgetApp(app);
        setDownloadPending(false);
    }

    public void forgetApp(AppInfo app) {
        appInfoHelper.forgetApp(app);
    }

    /** Deletes a downloaded package file and its download manager entry. */
    public void deleteFile(String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        getDownloadHelper().removeDownloadRecord(path);
        File file = new File(path);
        if (file.exists() && !file.delete()) {
            AppLogger.warn(TAG, "Cannot delete " + path);
        }
    }

    /** The package is on the device now: downloads still running for it are cancelled. */
    public void removePackage(String packageName) {
        for (AppInfo app : appInfoHelper.findByPackageName(packageName)) {
            if (app.getStatus() == AppInfo.STATUS_DOWNLOADING && app.getDownloadId() >= 0) {
                getDownloadHelper().cancelDownload(app.getDownloadId());
            }
        }
    }

    /** Gives up a self-update: the downloaded file goes. */
    public void discardUpdate(String path) {
        AppLogger.info(TAG, "discardUpdate: " + path);
        deleteFile(path);
    }

    // ---- uninstall ----

    /** Asks the user to uninstall the package through the platform dialog. */
    public void uninstall(String packageName) throws NotSupportedException {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            throw new NotSupportedException();
        }
    }

    public void uninstallApp(AppInfo app) {
        try {
            uninstall(app.getPackageName());
            reportProgressInternal(30, -1);
        } catch (NotSupportedException e) {
            new AppPushResultSender(context).sendFailureResult(app, "Uninstall is not supported");
            finish(false);
        }
    }

    /** Same as uninstallApp. */
    public void uninstallSilently(AppInfo app) {
        uninstallApp(app);
    }

    /** Same as uninstallApp. */
    public void removeApp(AppInfo app) {
        uninstallApp(app);
    }

    // ---- start, stop, details ----

    /** Starts the given activity, or the package's launcher activity when none is given. */
    public boolean startApp(String packageName, String activity) {
        Intent intent;
        if (activity != null && !activity.isEmpty()) {
            intent = new Intent();
            intent.setComponent(new ComponentName(packageName, activity));
        } else {
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        }
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            AppLogger.warn(TAG, "Cannot start " + packageName + ": " + e.getMessage());
            return false;
        }
    }

    /** Same as startApp. */
    public boolean launchActivity(String packageName, String activity) {
        return startApp(packageName, activity);
    }

    /** Same as startApp. */
    public boolean startApplication(String packageName, String activity) {
        return startApp(packageName, activity);
    }

    /** Stops the package's background processes. */
    public boolean stopApp(String packageName) throws NotSupportedException {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            am.killBackgroundProcesses(packageName);
            return true;
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "Cannot stop " + packageName + ": " + e.getMessage());
            throw new NotSupportedException();
        }
    }

    public void openAppDetails(AppInfo app) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + app.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // ---- restrictions: need rights ----

    /** enabled=true allows installing the package. */
    public boolean setPackageBlacklisted(String packageName, boolean enabled, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Same as setPackageBlacklisted. */
    public boolean setAllowPackageInstallation(String packageName, boolean allow, Util.InstanceType instance) throws NotSupportedException {
        return setPackageBlacklisted(packageName, allow, instance);
    }

    /** Follows setAllowPackageInstallation with the per-package install state. */
    public void setInstallPolicyForPackage(String packageName, boolean allow, Util.InstanceType instance) throws NotSupportedException {
        if (allow) {
            enableAppInstallation(packageName);
        } else {
            disableAppInstallation(packageName);
        }
    }

    public void enableAppInstallation(String packageName) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void disableAppInstallation(String packageName) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setAppUninstallationEnabled(String packageName, boolean enabled, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Same as setAppUninstallationEnabled. */
    public boolean setAllowPackageUninstallation(String packageName, boolean allow, Util.InstanceType instance) throws NotSupportedException {
        return setAppUninstallationEnabled(packageName, allow, instance);
    }

    public boolean setInstallationAllowed(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Same as setInstallationAllowed. */
    public boolean setAllowPackageInstallationMode(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        return setInstallationAllowed(allowed, instance);
    }

    public boolean setUninstallationAllowed(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Same as setUninstallationAllowed. */
    public boolean setAllowPackageUninstallationMode(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        return setUninstallationAllowed(allowed, instance);
    }

    /**
     * Without owner rights an app cannot be disabled: it is blocked instead (AppBlockController),
     * AppBlockActivity covering it whenever it comes to the foreground.
     */
    public void setAppEnabled(String packageName, boolean enabled, Util.InstanceType instance) throws NotSupportedException {
        AppBlockController blocker = new AppBlockController(context);
        if (enabled) {
            blocker.unblockApp(packageName);
        } else {
            blocker.blockApp(packageName);
        }
    }

    /** Same as setAppEnabled. */
    public void setApplicationEnabled(String packageName, boolean enabled, Util.InstanceType instance) throws NotSupportedException {
        setAppEnabled(packageName, enabled, instance);
    }

    /** Any state but an explicit disable or a block counts as enabled. */
    public boolean isAppEnabled(String packageName) throws NotSupportedException {
        if (new AppBlockController(context).isAppBlocked(packageName)) {
            return false;
        }
        try {
            int state = context.getPackageManager().getApplicationEnabledSetting(packageName);
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Same as isAppEnabled. */
    public boolean isApplicationEnabled(String packageName) throws NotSupportedException {
        return isAppEnabled(packageName);
    }

    /** Same as isAppEnabled. */
    public boolean isPackageEnabled(String packageName) throws NotSupportedException {
        return isAppEnabled(packageName);
    }

    public void setMarketEnabled(boolean enabled, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Same as setMarketEnabled. */
    public void setAllowGooglePlay(boolean enabled, Util.InstanceType instance) throws NotSupportedException {
        setMarketEnabled(enabled, instance);
    }

    public void setNotificationBlacklist(List<String> packageNames, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Same as setNotificationBlacklist. */
    public void setNotificationBlockedApps(List<String> packageNames, Util.InstanceType instance) throws NotSupportedException {
        setNotificationBlacklist(packageNames, instance);
    }

    /** enabled=true allows clearing the package's data. */
    public boolean setClearDataBlocked(String packageName, boolean enabled) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Same as setClearDataBlocked. */
    public boolean setAllowPackageClearData(String packageName, boolean allow) throws NotSupportedException {
        return setClearDataBlocked(packageName, allow);
    }

    /** enabled=true allows force-stopping the package. */
    public boolean setForceStopBlocked(String packageName, boolean enabled) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Same as setForceStopBlocked. */
    public boolean setAllowPackageForceStop(String packageName, boolean allow) throws NotSupportedException {
        return setForceStopBlocked(packageName, allow);
    }

    public List<String> getForceStopBlackList() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setBatteryWhitelist(List<String> packages) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Same as setBatteryWhitelist. */
    public void setBatteryOptimizationWhitelist(List<String> packages) throws NotSupportedException {
        setBatteryWhitelist(packages);
    }

    /** Hides and/or suspends the package; needs device or profile owner. */
    public void configureApp(String packageName, boolean hidden, boolean suspended) throws NotSupportedException {
        if (!isOwner()) {
            throw new NotSupportedException();
        }
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context, MdmDeviceAdmin.class);
        dpm.setApplicationHidden(admin, packageName, hidden);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dpm.setPackagesSuspended(admin, new String[]{packageName}, suspended);
        }
    }

    private boolean isOwner() {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && (dpm.isDeviceOwnerApp(context.getPackageName()) || dpm.isProfileOwnerApp(context.getPackageName()));
    }

    /** Grants (or stops granting) runtime permissions without asking; needs device owner. */
    public boolean grantAllRuntimePermissions(boolean grant) throws NotSupportedException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !Util.isDeviceOwner(context)) {
            throw new NotSupportedException();
        }
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            dpm.setPermissionPolicy(new ComponentName(context, MdmDeviceAdmin.class),
                    grant ? DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT : DevicePolicyManager.PERMISSION_POLICY_PROMPT);
            return true;
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "grantAllRuntimePermissions: " + e.getMessage());
            return false;
        }
    }

    /** Same as grantAllRuntimePermissions. */
    public boolean setForcePermissions(boolean grant) throws NotSupportedException {
        return grantAllRuntimePermissions(grant);
    }

    /** Makes the package the always-on VPN; needs device or profile owner. */
    public void setupVpnPackage(String packageName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || (!isOwner())) {
            AppLogger.info(TAG, "setupVpnPackage is not supported");
            return;
        }
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            dpm.setAlwaysOnVpnPackage(new ComponentName(context, MdmDeviceAdmin.class), packageName, true);
        } catch (Exception e) {
            AppLogger.warn(TAG, "setupVpnPackage: " + e.getMessage());
        }
    }

    /** Reapplies the stored policies, which carry the app restrictions. */
    public void applyRestrictions() throws NotSupportedException {
        new PolicyManager(context).applyPolicies(true);
    }

    public void reset() throws NotSupportedException {
        throw new NotSupportedException();
    }

    // ---- kiosk ----

    /** Locks the device to one app (null unlocks); needs lock task rights. */
    public void setSingleAppMode(String packageName, boolean installDevMsg, boolean firstEnrollBypass) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Same as setSingleAppMode. */
    public void setKioskPackage(String packageName, boolean installDevMsg, boolean firstEnrollBypass) throws NotSupportedException {
        setSingleAppMode(packageName, installDevMsg, firstEnrollBypass);
    }

    /** Same as setSingleAppMode. */
    public void setLockTaskPackage(String packageName, boolean installDevMsg, boolean firstEnrollBypass) throws NotSupportedException {
        setSingleAppMode(packageName, installDevMsg, firstEnrollBypass);
    }

    /** Opens the lost mode screen (the device owner's manager also allows it lock task mode). */
    public void setPelleTia() {
        new ActivityLauncher().openPelleTia(context, context.getPackageName());
    }

    /** Asks the launcher to pin a shortcut to the package's launcher activity. */
    public void addAppShortcut(String packageName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        ShortcutManager sm = context.getSystemService(ShortcutManager.class);
        if (launch == null || sm == null || !sm.isRequestPinShortcutSupported()) {
            return;
        }
        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, packageName)
                .setShortLabel(getAppName(packageName))
                .setIntent(launch)
                .build();
        sm.requestPinShortcut(shortcut, null);
    }

    /** Same as addAppShortcut. */
    public void addKioskShortcut(String packageName) {
        addAppShortcut(packageName);
    }

    /** Same as addAppShortcut. */
    public void addShortcut(String packageName) {
        addAppShortcut(packageName);
    }

    /** Disables the pinned shortcut of the package. */
    public void removeHomeShortcutAndApp(String packageName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        ShortcutManager sm = context.getSystemService(ShortcutManager.class);
        if (sm != null) {
            sm.disableShortcuts(Collections.singletonList(packageName));
        }
    }

    /** Same as removeHomeShortcutAndApp. */
    public void removeShortcut(String packageName) {
        removeHomeShortcutAndApp(packageName);
    }

    public List<ComponentName> getHomeShortcuts() throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Same as getHomeShortcuts. */
    public List<ComponentName> getKioskShortcuts() throws NotSupportedException {
        return getHomeShortcuts();
    }

    /** Same as getHomeShortcuts. */
    public List<ComponentName> getShortcuts() throws NotSupportedException {
        return getHomeShortcuts();
    }

    // ---- usage ----

    /**
     * The usage of the day before now, one entry per package: the day spans two daily buckets,
     * whose entries for a package are added up.
     */
    public static List<UsageStats> getLastDayUsageByPackage(UsageStatsManager usm, long now) {
        Map<String, UsageStats> byPackage = new HashMap<>();
        List<UsageStats> daily = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 86400000L, now);
        if (daily != null) {
            for (UsageStats stat : daily) {
                if (byPackage.containsKey(stat.getPackageName())) {
                    byPackage.get(stat.getPackageName()).add(stat);
                } else {
                    byPackage.put(stat.getPackageName(), new UsageStats(stat));
                }
            }
        }
        return new ArrayList<>(byPackage.values());
    }

    /** Last used apps (most recent first) from the usage stats of the past day. */
    public JSONArray getRecentAppUsage(int maxItems) throws NotSupportedException {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) {
            throw new NotSupportedException();
        }
        List<UsageStats> stats = getLastDayUsageByPackage(usm, System.currentTimeMillis());
        Collections.sort(stats, (a, b) -> Long.compare(b.getLastTimeUsed(), a.getLastTimeUsed()));
        JSONArray result = new JSONArray();
        try {
            for (UsageStats s : stats) {
                if (result.length() >= maxItems) {
                    break;
                }
                if (s.getTotalTimeInForeground() <= 0) {
                    continue;
                }
                JSONObject json = new JSONObject();
                json.put("appName", getAppName(s.getPackageName()));
                json.put("packageName", s.getPackageName());
                json.put("timestamp", s.getLastTimeUsed());
                json.put("length", s.getTotalTimeInForeground());
                result.put(json);
            }
        } catch (JSONException e) {
            AppLogger.warn(TAG, "JSONException at getRecentAppUsage");
        }
        return result;
    }

    /** Same as getRecentAppUsage. */
    public JSONArray getLastUsageList(int maxItems) throws NotSupportedException {
        return getRecentAppUsage(maxItems);
    }

    public List<AppUsageDuration> getAppUsageDurations(int maxItems, long until) throws NotSupportedException {
        return getDownloadHelper().getAppUsageDurations(maxItems, until);
    }

    public JSONArray getTopCpuUsageApps(int amount, boolean appCpu) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public JSONArray getTopDataUsageApps(int amount) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public JSONArray getTopMemoryUsageApps(int amount, boolean mostUsed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public JSONArray getAvgAppUsagePerMonth() throws NotSupportedException {
        throw new NotSupportedException();
    }
}
