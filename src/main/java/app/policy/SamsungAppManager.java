/*
 * Manages applications on Samsung devices by calling a Knox ApplicationPolicy obtained in the
 * constructor. Most calls turn a SecurityException into a log entry and a false or empty result.
 * Install and uninstall requests report their outcome in a fixed sequence: reportProgress,
 * recordSuccess (status set, record saved, success sent) or reportFailure, then finish. When the
 * policy call fails and the app is device owner, install, uninstall, reset and configureApp go to
 * the keyguard manager from DeviceManagerFactory instead. Usage queries convert Knox results into
 * JSONArrays of small objects, and the notification blacklist is kept in step with the set stored
 * in PrefManager.
 */
package app.policy;

import android.content.Context;

import com.lannomex.android.bormdm.app.KnoxManager;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.samsung.android.knox.application.AppInfoLastUsage;
import com.samsung.android.knox.application.ApplicationPolicy;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SamsungAppManager extends AppManager {

    private static final String TAG = "SamsungAppManager";

    /**
     * Taken once from KnoxManager in the constructor and shared by every method here. Subclasses
     * can also reach it.
     */
    protected final ApplicationPolicy applicationPolicy;
    protected final AppPushResultSender appStatusReporter;
    /**
     * Holds app records: recordSuccess saves into it and installPendingApps reads the pending
     * silent installs from it.
     */
    protected AppInfoManager appInfoStore;

    /**
     * Returns the file size in megabytes rounded to two decimals, or -1.0 when the file is
     * missing, empty, or any exception occurs. It is used only for the install-failure log.
     */
    private double getFileSizeInMb(String str) {
        double d;
        double d2;
        try {
            File file = new File(str);
            // A missing file and a zero-length file both give -1.0, so a caller cannot tell them
            // apart from an error.
            if (!file.exists() || (d2 = (double) file.length()) == 0.0d) {
                d2 = -1.0d;
            } else {
                Double.isNaN(d2);
                // Bytes are divided by 1024 twice. For example, 1,572,864 bytes gives exactly 1.5,
                // and 1,234,567 bytes gives 1.17737… which rounds to 1.18.
                d2 = roundToScale((d2 / 1024.0d) / 1024.0d, 2);
            }
            return d2;
        } catch (NullPointerException e) {
            AppLogger.e(TAG, "NullPointerException in getFileSizeInMb: " + e.getMessage());
            d = -1.0d;
            return d;
        } catch (SecurityException e) {
            AppLogger.e(TAG, "SecurityException in getFileSizeInMb: " + e.getMessage());
            d = -1.0d;
            return d;
        } catch (IllegalArgumentException e) {
            AppLogger.e(TAG, "IllegalArgumentException in getFileSizeInMb: " + e.getMessage());
            d = -1.0d;
            return d;
        } catch (Exception e) {
            AppLogger.e(TAG, "Unexpected error in getFileSizeInMb: " + e.getMessage());
            d = -1.0d;
            return d;
        }
    }

    /**
     * The policy, result sender and info store are all created here, so every method can use them
     * from the moment the object exists.
     */
    public SamsungAppManager(Context paramContext) {
        super(paramContext);
        applicationPolicy = new KnoxManager(paramContext).getKnoxInstance().getApplicationPolicy();
        appStatusReporter = new AppPushResultSender(paramContext);
        appInfoStore = new AppInfoManager(paramContext);
    }

    /**
     * A null exception message is replaced by "SecurityException" so the failure report always has
     * a reason. This helper reports and logs but does not call finish.
     */
    private void handleSecurityException(AppInfo app, SecurityException localSecurityException) {
        String msg = localSecurityException.getMessage() == null ? "SecurityException" : localSecurityException.getMessage();
        reportFailure(app, msg);
        AppLogger.w(TAG, "SecurityException: " + msg);
    }

    /**
     * Tries the Knox install first. On success it reports progress 20, records the app and
     * finishes true, returning early so none of the fallback paths run.
     */
    private void installPackage(AppInfo app, String path) {
        if (this.applicationPolicy.installApplication(path, false)) {
            AppLogger.i(TAG, "Installing an application package has been successful!");
            reportProgress(20);
            recordSuccess(app);
            finish(true);
            return;
        }
        // As device owner, a failed Knox install is retried through the keyguard manager's silent
        // install. finish(true) follows without checking that call's outcome.
        if (Util.isDeviceOwner(context)) {
            DeviceManagerFactory.getInstance().createKeyguardManager(context).installApp(app, path, true);
            finish(true);
            return;
        }
        // The file size is appended only to the log, not to the failure reason sent to the server.
        String errmsg = "Installing an application package has failed: **" + path + "** ";
        AppLogger.w(TAG, errmsg + "Size: " + getFileSizeInMb(path) + "mb ");
        reportFailure(app, errmsg);
        finish(false);
    }

    /**
     * A negative scale throws IllegalArgumentException. A scale of 0 rounds to a whole number.
     */
    private double roundToScale(double paramDouble, int paramInt) {
        if (paramInt < 0) {
            throw new IllegalArgumentException();
        }
        // new BigDecimal(double) keeps the exact binary value, so a number stored just below a
        // half rounds down; for example, 2.675 becomes 2.67 at scale 2.
        return new BigDecimal(paramDouble).setScale(paramInt, RoundingMode.HALF_UP).doubleValue();
    }

    @Override
    public boolean updateApplication(String packageName) {
        // A null package name returns false without calling the policy.
        if (packageName == null) {
            return false;
        }
        try {
            return applicationPolicy.updateApplication(packageName);
        } catch (SecurityException e) {
            AppLogger.w(TAG, "SecurityException: " + e);
            return false;
        }
    }

    @Override
    public boolean setPackageBlacklisted(String packageName, boolean enabled, Util.InstanceType instance) {
        try {
            // enabled=true removes the package from the blacklist and false adds it, so the flag
            // means "allowed to run".
            if (enabled) {
                return applicationPolicy.removeAppPackageNameFromBlackList(packageName);
            }
            return applicationPolicy.addAppPackageNameToBlackList(packageName);
        } catch (SecurityException e) {
            AppLogger.w(TAG, "SecurityException: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean setInstallationAllowed(boolean enabled, Util.InstanceType instance) {
        try {
            if (enabled) {
                // enabled maps to installation mode 1 and disabled to mode 0.
                return this.applicationPolicy.setApplicationInstallationMode(1);
            }
            return this.applicationPolicy.setApplicationInstallationMode(0);
        } catch (SecurityException e) {
            AppLogger.w(TAG, "SecurityException at setAllowPackageInstallationMode: " + e);
            return false;
        }
    }

    @Override
    public boolean setAppUninstallationEnabled(String packageName, boolean enabled, Util.InstanceType instance) {
        try {
            if (enabled) {
                applicationPolicy.setApplicationUninstallationEnabled(packageName);
            } else {
                applicationPolicy.setApplicationUninstallationDisabled(packageName);
            }
            // The state read back is only logged. The method returns true whenever neither call
            // threw, whatever the read shows.
            boolean uninstallationEnabled = applicationPolicy.getApplicationUninstallationEnabled(packageName);
            AppLogger.d(TAG, "'" + packageName + "' uninstallation enabled=" + uninstallationEnabled);
            return true;
        } catch (SecurityException e) {
            AppLogger.w(TAG, "SecurityException: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean setUninstallationAllowed(boolean enabled, Util.InstanceType instance) {
        try {
            if (enabled) {
                // The same 1/0 mapping as setInstallationAllowed, applied to uninstallation mode.
                return this.applicationPolicy.setApplicationUninstallationMode(1);
            }
            return this.applicationPolicy.setApplicationUninstallationMode(0);
        } catch (SecurityException e) {
            AppLogger.w(TAG, "SecurityException at setAllowPackageUninstallationMode: " + e);
            return false;
        }
    }

    @Override
    public void setAppEnabled(String packageName, boolean enabled, Util.InstanceType instance) {
        try {
            if (enabled) {
                applicationPolicy.setEnableApplication(packageName);
            } else {
                applicationPolicy.setDisableApplication(packageName);
            }
        } catch (SecurityException e) {
            AppLogger.w(TAG, "SecurityException: " + e.getMessage());
        }
    }

    @Override
    public void reset() throws NotSupportedException {
        // Reset is available only as device owner, through the keyguard manager. Otherwise
        // NotSupportedException tells the caller it cannot be done.
        if (!Util.isDeviceOwner(context)) {
            throw new NotSupportedException();
        }
        DeviceManagerFactory.getInstance().createKeyguardManager(context).reset();
    }

    @Override
    public void setNotificationBlacklist(@Nullable List<String> packageNames, Util.InstanceType instance) {
        Set<String> installedApps;
        // A null list is treated as empty, which removes every previously blocked package.
        installedApps = new HashSet<>();
        if (packageNames != null) {
            installedApps = new HashSet<>(packageNames);
        }

        try {
            PrefManager prefManager = new PrefManager(this.context);
            Set<String> prevApps = prefManager.getNotificationBlockedApps();
            Set<String> removeApps = new HashSet<>(prevApps);
            // Only the difference from the stored set is sent. For example, stored {a,b} and
            // requested {b,c} give removeApps {a} and addApps {c}.
            removeApps.removeAll(installedApps);                // remove from blocked apps

            Set<String> addApps = new HashSet<>(installedApps); // add to blocked apps
            addApps.removeAll(prevApps);

            // With no difference, the policy is not called and the stored set is left as it is.
            if (!addApps.isEmpty() || !removeApps.isEmpty()) {  // do not try call samsung api if there is no work
                boolean apiResult = true;
                if (!addApps.isEmpty()) {
                    apiResult = applicationPolicy.addPackagesToNotificationBlackList(new ArrayList<>(addApps));
                }

                boolean apiResult2 = true;
                if (!removeApps.isEmpty()) {
                    apiResult2 = applicationPolicy.removePackagesFromNotificationBlackList(new ArrayList<>(removeApps));
                }

                // The new set is stored only if both calls succeed. After a failure the stored set
                // stays old, so the next call computes the same difference again.
                if (apiResult && apiResult2) {
                    prefManager.setNotificationBlockedApps(installedApps);
                }
            }
        } catch (SecurityException e) {
            AppLogger.e(TAG, "SecurityException: " + e);
        } catch (Exception e) {
            AppLogger.e(TAG, "Exception: ", e);
        }
    }

    @Override
    public void configureApp(String packageName, boolean hidden, boolean suspended) throws NotSupportedException {
        // A device owner delegates to the keyguard manager. Otherwise the inherited AppManager
        // behaviour is used.
        if (Util.isDeviceOwner(context)) {
            DeviceManagerFactory.getInstance().createKeyguardManager(context).configureApp(packageName, hidden, suspended);
        } else {
            super.configureApp(packageName, hidden, suspended);
        }
    }

    @Override
    public boolean startApp(String packageName, String activity) {
        boolean result = false;
        try {
            // Returns false when the call throws a SecurityException, and otherwise returns the
            // policy's own result.
            result = applicationPolicy.startApp(packageName, activity);
        } catch (SecurityException e) {
            AppLogger.w(TAG, "SecurityException: " + e.getMessage());
        }
        return result;
    }

    @Override
    public boolean stopApp(String packageName) {
        boolean result = false;
        try {
            result = applicationPolicy.stopApp(packageName);
        } catch (SecurityException e) {
            AppLogger.w(TAG, "SecurityException: " + e.getMessage());
        }
        return result;
    }

    @Override
    public void uninstallApp(AppInfo app) {
        try {
            // Uninstallation is enabled for the package first, so a package previously protected
            // by setAppUninstallationEnabled(false) can still be removed.
            boolean z = this.applicationPolicy.getApplicationUninstallationEnabled(app.getPackageName());
            if (!z) {
                this.applicationPolicy.setApplicationUninstallationEnabled(app.getPackageName());
            }
            boolean bool = this.applicationPolicy.uninstallApplication(app.getPackageName(), false);
            if (bool) {
                AppLogger.i(TAG, "Uninstallation of an application package has been successful!");
                reportProgress(30);
                recordSuccess(app);
            } else if (Util.isDeviceOwner(context)) {
                DeviceManagerFactory.getInstance().createKeyguardManager(context).uninstallApp(app);
                reportProgress(30);
                bool = true;
            } else {
                AppLogger.w(TAG, "Uninstallation of an application package has failed.");
                reportFailure(app, "Uninstallation of an application package has failed. Method returns false");
            }
            finish(bool);
        } catch (SecurityException e) {
            // A SecurityException from any of the calls above is reported as a failure with its
            // message, or "SecurityException" when the message is null. finish is not called on
            // this path.
            if (e.getMessage() == null)
                reportFailure(app, "SecurityException");
            else
                reportFailure(app, e.getMessage());
            AppLogger.w(TAG, "SecurityException: " + e.getMessage());
        }
    }

    /**
     * Adds one {packageName, usageValue} object to the given array. The JSONException is passed to
     * the caller, whose catch ends its loop.
     */
    protected void putAppUsage(JSONArray jsonArray, com.samsung.android.knox.application.AppInfo appInfo) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("packageName", appInfo.packageName);
        jsonObject.put("usageValue", appInfo.usage);

        jsonArray.put(jsonObject);
    }

    protected void recordSuccess(AppInfo app) {
        // The status is set before saveInfo so the stored record already shows success, and the
        // success result is sent last.
        app.setStatus(AppInfo.STATUS_SUCCESSFUL);
        appInfoStore.saveInfo(app);
        reportSuccess(app);
    }

    public JSONArray getAvgAppUsagePerMonth() {
        JSONArray localObject = new JSONArray();
        try {
            // Each entry becomes {packageName, count}, where count is the monthly launch count.
            AppInfoLastUsage[] appUsageAvgPerMonth = applicationPolicy.getAvgNoAppUsagePerMonth();
            if (appUsageAvgPerMonth != null) {
                for (AppInfoLastUsage usage : appUsageAvgPerMonth) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("packageName", usage.packageName);
                    jsonObject.put("count", usage.launchCountPerMonth);
                    localObject.put(jsonObject);
                }
            }
        } catch (SecurityException e) {
            AppLogger.w(TAG, "SecurityException at getAvgNoAppUsagePerMonth ");
        } catch (JSONException e) {
            AppLogger.w(TAG, "JSONException at getAvgNoAppUsagePerMonth ");
        } catch (NullPointerException e) {
            AppLogger.w(TAG, "NPE at getAvgNoAppUsagePerMonth");
        }
        return localObject;
    }

    @Override
    public void setMarketEnabled(boolean enabled, Util.InstanceType instance) {
        try {
            if (enabled) {
                applicationPolicy.enableAndroidMarket();
            } else {
                applicationPolicy.disableAndroidMarket();
            }
        } catch (SecurityException e) {
            AppLogger.w(TAG, "SecurityException: " + e.getMessage());
        }
    }

    @Override
    public void installPendingApps() {
        // Each pending app with a non-empty path is installed silently. installApp is called
        // virtually, so a subclass override such as SamAppManagerAddon's handles it.
        for (AppInfo app : appInfoStore.getSilentInstallPending()) {
            if (app.getPath() != null && !app.getPath().isEmpty()) {
                installApp(app, app.getPath(), true);
            }
        }
    }

    @Override
    public JSONArray getRecentAppUsage(int packagename) {
        JSONArray jSONArray = new JSONArray();
        try {
            AppInfoLastUsage[] allAppLastUsage = this.applicationPolicy.getAllAppLastUsage();
            if (allAppLastUsage != null) {
                // packagename limits the number of entries scanned, not the number added. For
                // example, with a limit of 3 and lastAppUsage values [5, 0, 7, 9], only entries 0
                // and 2 are output.
                for (int i = 0; i < allAppLastUsage.length && i < packagename; i++) {
                    AppInfoLastUsage data = allAppLastUsage[i];
                    // Entries whose lastAppUsage is zero or negative are skipped. Those that
                    // remain give appName, packageName, timestamp (last launch time) and length
                    // (last usage).
                    if (data.lastAppUsage > 0) {
                        JSONObject jSONObject = new JSONObject();
                        jSONObject.put("appName", getAppName(data.packageName));
                        jSONObject.put("packageName", data.packageName);
                        jSONObject.put("timestamp", data.lastLaunchTime);
                        jSONObject.put("length", data.lastAppUsage);
                        jSONArray.put(jSONObject);
                    }
                }
            }
        } catch (SecurityException e) {
            AppLogger.w(TAG, "SecurityException at getAllAppLastUsage ");
        } catch (JSONException e2) {
            AppLogger.e(TAG, "JSONException at getAllAppLastUsage ");
        }
        return jSONArray;
    }

    @Override
    public JSONArray getTopCpuUsageApps(int amount, boolean appcpu) {
        JSONArray jSONArray = new JSONArray();
        try {
            List<com.samsung.android.knox.application.AppInfo> cpuApps = applicationPolicy.getMostCpuUsageApps(amount, appcpu);
            if (cpuApps != null) {
                for (com.samsung.android.knox.application.AppInfo data : cpuApps) {
                    double d = data.usage;
                    // Only usage values from 0 to 100 inclusive are kept. For example, 42.5 is
                    // added, while -1 or 130 is dropped.
                    if (d >= 0.0d && d <= 100.0d) {
                        putAppUsage(jSONArray, data);
                    }
                }
            }
        } catch (SecurityException e) {
            AppLogger.w(TAG, "SecurityException at getMostCpuUsageApps ");
        } catch (JSONException e2) {
            AppLogger.w(TAG, "JSONException at getMostCpuUsageApps ");
        }
        return jSONArray;
    }

    @Override
    public JSONArray getTopDataUsageApps(int usagemode) {
        JSONArray jSONArray = new JSONArray();
        try {
            List<com.samsung.android.knox.application.AppInfo> appsList = applicationPolicy.getMostDataUsageApps(usagemode);
            if (appsList != null) {
                for (com.samsung.android.knox.application.AppInfo data : appsList) {
                    putAppUsage(jSONArray, data);
                }
            }
        } catch (SecurityException e) {
            AppLogger.w(TAG, "SecurityException at getMostDataUsageApps ");
        } catch (JSONException e2) {
            AppLogger.w(TAG, "JSONException at getMostDataUsageApps ");
        }
        return jSONArray;
    }

    @Override
    public JSONArray getTopMemoryUsageApps(int usagemode, boolean mostused) {
        JSONArray jSONArray = new JSONArray();
        try {
            List<com.samsung.android.knox.application.AppInfo> appInfoList = applicationPolicy.getMostMemoryUsageApps(usagemode, mostused);
            if (appInfoList != null) {
                for (com.samsung.android.knox.application.AppInfo appInfo : appInfoList) {
                    putAppUsage(jSONArray, appInfo);
                }
            }
        } catch (SecurityException e) {
            AppLogger.w(TAG, "SecurityException at getMostMemoryUsageApps ");
        } catch (JSONException e2) {
            AppLogger.w(TAG, "JSONException at getMostMemoryUsageApps ");
        }
        return jSONArray;
    }

    @Override
    public void installApp(AppInfo app, String path, boolean silent) {
        // Every request is logged with its path, silent flag and app before the branch.
        AppLogger.i(TAG, "install: path=" + path + ", isDirect=" + silent + ", appInfo=" + app);

        if (silent) {
            try {
                // A SecurityException thrown anywhere in installPackage, including the keyguard
                // fallback, ends in handleSecurityException.
                installPackage(app, path);
            } catch (SecurityException ex) {
                handleSecurityException(app, ex);
            }
        } else {
            // With silent=false nothing is installed. Progress 0 is reported with the app's
            // current status and the request finishes as successful.
            reportProgressInternal(0, app.getStatus());
            finish(true);
        }
    }

    /**
     * Sends the app's result to the server through appStatusReporter with success=true and the
     * message "success".
     */
    private void reportSuccess(AppInfo app) {
        appStatusReporter.sendResult(app, true, "success");
    }

    @Override
    public void disableAppInstallation(String packageName) throws NotSupportedException {
        // There is no SecurityException handling here or in enableAppInstallation, so any
        // exception reaches the caller.
        this.applicationPolicy.setApplicationInstallationDisabled(packageName);
    }

    @Override
    public void enableAppInstallation(String packageName) throws NotSupportedException {
        this.applicationPolicy.setApplicationInstallationEnabled(packageName);
    }

    @Override
    public boolean isSupported() {
        // Both checks return true unconditionally for this manager.
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * Sends a failure result for the app with the given reason through appStatusReporter. It does
     * not log and does not call finish.
     */
    protected void reportFailure(AppInfo app, String reason) {
        this.appStatusReporter.sendFailureResult(app, reason);
    }

    protected void reportProgress(int length) {
        // -1 is passed as the status argument, while the non-silent install path passes
        // app.getStatus() instead.
        reportProgressInternal(length, -1);
    }

    @Override
    public void forgetApp(AppInfo app) {
        // Uses the inherited appInfoHelper, not the appInfoStore field that recordSuccess saves
        // into.
        appInfoHelper.forgetApp(app);
    }

    @Override
    public boolean isAppEnabled(String packageName) throws NotSupportedException {
        // Calls the policy directly with no exception handling, so a SecurityException reaches the
        // caller.
        return this.applicationPolicy.getApplicationStateEnabled(packageName);
    }
}
