/*
 * Turns metered-data lists of package-name patterns into hidden and suspended app sets. Each
 * non-empty entry is compiled as a regular expression and matched, as a whole string, against the
 * installed package names. applyMeteredBlacklist adds every match to the list it hands to
 * setAppsHidden. applyMeteredWhitelist starts from all installed packages, drops matches and
 * exempt packages, and hands the rest to setAppsSuspended.
 */
package app.policy2;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.Util.InstanceType;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

import app.devicepolicy.DeviceManager;
import app.network.SecureConnectionManager;
import app.permission.PermissionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class MeteredDataUsageManager {

    private DeviceManager meteredDataManager;
    private final SecureConnectionManager criteriaContext;
    private AndroidHelper policyStore;
    private PermissionHelper whitelistStore;
    private final String packageName;
    private final Context context;

    public MeteredDataUsageManager(Context context) {
        meteredDataManager = DeviceManagerFactory.getInstance().createDeviceManager(context);
        criteriaContext = new SecureConnectionManager(context);
        policyStore = new AndroidHelper(context);
        whitelistStore = new PermissionHelper(context);
        this.context = context;
        packageName = context.getPackageName();
    }

    public void applyMeteredBlacklist(List<String> blacklistData, InstanceType instanceType) throws NotSupportedException {
        // The result starts as a copy of every raw entry, including pattern text and entries that
        // fail to compile. Only names added by matching are checked against isExemptPackage, and
        // contains keeps them from being added twice.
        List<String> blacklist = new ArrayList<>(blacklistData);

        List<String> installedAppList = policyStore.getInstalledPackageNamesSafe(true);

        for (String blacklistAppName : blacklistData) {
            if (blacklistAppName != null && !blacklistAppName.equals("")) {

                Pattern pattern;
                try {
                    pattern = Pattern.compile(blacklistAppName);
                } catch (PatternSyntaxException e) {
                    AppLogger.logError("meteredDataUsageBlacklistManager", "REGEX error in applyListPoliciesBlackLists. Regex compile error with the regex:" + blacklistAppName);
                    continue;
                }
                for (String installedApp : installedAppList) {
                    try {
                        java.util.regex.Matcher matcher = pattern.matcher(installedApp);
                        // matches needs the whole name to fit: com.example.* matches
                        // com.example.app, but com.example alone does not, and an unescaped dot
                        // matches any character.
                        if (matcher.matches()) {
                            if (!blacklist.contains(installedApp)) {
                                if (!isExemptPackage(installedApp)) {
                                    blacklist.add(installedApp);
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.logError("meteredDataUsageBlacklistManager", "REGEX error in applyListPoliciesBlackLists. Regex compile error with the regex:" + blacklistAppName);
                        // A failure while matching ends only this pattern's loop; the remaining
                        // entries are still processed.
                        break;
                    }
                }
            }
        }

        meteredDataManager.setAppsHidden(blacklist, instanceType);
    }

    public void applyMeteredWhitelist(List<String> whitelistData, InstanceType instanceType) throws NotSupportedException {

        // An empty whitelist returns before any call, so nothing is suspended. A whitelist whose
        // entries are all blank or invalid instead suspends every installed app that is not
        // exempt.
        if (whitelistData.isEmpty()) return;

        List<String> whitelist = new ArrayList<>(whitelistData);

        // Fetched separately from installedAppList: this list is shrunk by matches while the other
        // is iterated.
        List<String> suspendAppList = policyStore.getInstalledPackageNamesSafe(true);

        List<String> installedAppList = policyStore.getInstalledPackageNamesSafe(true);


        for (String whitelistAppName : whitelist) {

            if (whitelistAppName != null && !whitelistAppName.equals("")) {

                Pattern pattern;
                try {
                    pattern = Pattern.compile(whitelistAppName);
                } catch (PatternSyntaxException e) {
                    AppLogger.logError("meteredDataUsageBlacklistManager", "REGEX error in mobileDataUsageWhiteAppList.Regex compile error with the regex:" + whitelistAppName);
                    continue;
                }
                for (String installedApp : installedAppList) {
                    try {
                        java.util.regex.Matcher matcher = pattern.matcher(installedApp);
                        if (matcher.matches()) {
                            suspendAppList.remove(installedApp);
                        }
                    } catch (Exception e) {

                        AppLogger.logError("meteredDataUsageBlacklistManager", "REGEX error in mobileDataUsageWhiteAppList.Regex compile error with the regex:" + whitelistAppName);
                        break;
                    }
                }
            }
        }

        // Exempt packages are never suspended, whatever the patterns.
        for (String installedApp : installedAppList) {
            if (isExemptPackage(installedApp)) {
                suspendAppList.remove(installedApp);
            }
        }

        meteredDataManager.setAppsSuspended(suspendAppList, instanceType);
    }

    /**
     * Compares against this app's own package, the kiosk package and the settings package, which
     * is looked up again on each call.
     */
    private boolean isExemptPackage(String packageName) {
        return this.packageName.equals(packageName)
                || "com.sec.android.kiosk".equals(packageName)
                || Util.getSettingsPackageName(context).equals(packageName);
    }
}
