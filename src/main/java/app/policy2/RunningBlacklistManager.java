/*
 * Computes which installed packages are forbidden by the blacklist and whitelist policies whose
 * criteria currently match, and disables those packages. The forbidden list and the previous
 * snapshot are static, so all instances share them, and each public method works on them under one
 * static lock. refresh rebuilds the list from all installed packages, checkPackage adds matches
 * for one package to the existing list, and both then call applyBlacklist, which first re-enables
 * packages that dropped out since the last refresh.
 */
package app.policy2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.policy.Policy;

import app.network.SecureConnectionManager;
import app.permission.PermissionHelper;
import app.policy.AppManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Blocks the packages matched by the active blacklist policies.
 */
public class RunningBlacklistManager {

    private static final List<String> forbiddenPackages = new ArrayList<>();
    /**
     * Snapshot of the forbidden list taken at the start of the last refresh, used to find packages
     * to re-enable.
     */
    private static List<String> previousBlacklist = new ArrayList<>();
    private static final Object lock = new Object();

    private AppManager manager;
    /**
     * Passed to each policy's criteria check.
     */
    private final SecureConnectionManager criteriaContext;
    private AndroidHelper packageStore;
    private PermissionHelper settings;
    private final Context context;
    private final String packageName;

    public RunningBlacklistManager(
            Context context) {
        this.manager = DeviceManagerFactory.getInstance().getAppManager(context);
        this.criteriaContext = new SecureConnectionManager(context);
        this.packageStore = new AndroidHelper(context);
        this.settings = new PermissionHelper(context);
        this.context = context;
        packageName = context.getPackageName();
    }

    /**
     * Blocks the forbidden packages.
     */
    private void applyBlacklist() {
        try {
            unblockPending();
            final List<String> forbiddenPackages = RunningBlacklistManager.forbiddenPackages;
            // unblockPending has already run, so re-enabling happens even when the new list is
            // empty or the manager is unavailable.
            if (!forbiddenPackages.isEmpty() && manager.isAvailable()) {
                AppLogger.info("RunningBlacklistManager", "FORBIDDEN_PACKAGES=" + forbiddenPackages);
                for (String packageName : forbiddenPackages) {
                    if (!manager.isApplicationEnabled(packageName)) {
                        continue;
                    }
                    // From Lollipop on, only packages with a launch intent are disabled; older
                    // versions disable every forbidden package.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (hasLauncher(packageName)) {
                            manager.setApplicationEnabled(packageName, false, Util.InstanceType.CHILD);
                        }
                    } else {
                        manager.setApplicationEnabled(packageName, false, Util.InstanceType.CHILD);
                    }
                }
            }
        } catch (NotSupportedException e) {
            // An unsupported device ends the whole pass, including any unblocking not yet done.
            AppLogger.warn("RunningBlacklistManager", "ListPolicyManager.applyBlacklist is not supported for this device.");
        }
    }

    private boolean hasLauncher(String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        return launchIntent != null;
    }

    /**
     * Keeps the whitelist policies that the ascending comparator orders at or before the given
     * blacklist policy, in their original list order.
     */
    private List<Policy> getWhitelistedBefore(Policy blacklistPolicy) {
        final List<Policy> whitelistPolicies = PolicyManager.getPoliciesFor("whitelisted_apps");
        List<Policy> priorWhitelisting = new ArrayList<>();
        for (Policy currentPolicy : whitelistPolicies) {
            if (Policy.ASCENDING_COMPARATOR.compare(currentPolicy, blacklistPolicy) <= 0) {
                priorWhitelisting.add(currentPolicy);
            }
        }
        return priorWhitelisting;
    }

    /**
     * Unblocks previously blocked packages that are no longer forbidden.
     *
     * @throws NotSupportedException if the device does not support it.
     */
    private void unblockPending() throws NotSupportedException {
        // Only packages that are still disabled are re-enabled; packages forbidden again stay
        // blocked.
        for (String packageName : previousBlacklist) {
            if (!forbiddenPackages.contains(packageName) && !manager.isApplicationEnabled(packageName)) {
                manager.setApplicationEnabled(packageName, true, Util.InstanceType.CHILD);
            }
        }
    }

    /**
     * Collects the packages matching the blacklist patterns.
     */
    private void collectBlacklisted(List<String> blacklist, List<String> packages) {
        // Patterns must match the whole package name: com\.foo\..* matches com.foo.bar but not
        // xcom.foo.bar. Null and empty patterns are skipped, and an invalid pattern fails on its
        // first package, which ends that pattern only.
        for (String regex : blacklist) {
            if (regex == null || regex.equals("")) {
                continue;
            }

            for (String packageName : packages) {
                try {
                    if (Pattern.compile(regex).matcher(packageName).matches()) {
                        addForbiddenPackage(packageName);
                    }
                } catch (Exception e) {
                    AppLogger.error("RunningBlacklistManager", "Regex compile error with the regex: " + regex);
                    break;
                }
            }
        }
    }

    /**
     * Adds the package to the forbidden list unless it is this app, the kiosk or the settings package.
     */
    private void addForbiddenPackage(String uninstallPackage) {
        final List<String> forbiddenPackages = RunningBlacklistManager.forbiddenPackages;
        // Keeps the list free of duplicates and never forbids this app, the kiosk package or the
        // settings package.
        if (!forbiddenPackages.contains(uninstallPackage)
                && !packageName.equals(uninstallPackage)
                && !"com.sec.android.kiosk".equals(uninstallPackage)
                && !Util.getSettingsPackageName(context).equals(uninstallPackage)) {
            forbiddenPackages.add(uninstallPackage);
        }
    }

    /**
     * Removes whitelisted packages from the blacklist.
     */
    private void removeWhitelisted(List<String> whitelist, List<String> packages) {
        // Nothing to remove when no package has been collected.
        if (forbiddenPackages.isEmpty()) {
            return;
        }
        for (String regex : whitelist) {
            if (regex == null || regex.equals("")) {
                continue;
            }

            for (String packageName : packages) {
                try {
                    if (Pattern.compile(regex).matcher(packageName).matches()) {
                        forbiddenPackages.remove(packageName);
                    }
                } catch (Exception e) {
                    AppLogger.error("RunningBlacklistManager", "Regex compile error with the regex: " + regex);
                    break;
                }
            }
        }
    }

    /**
     * Iterates over blacklisted apps policies and collects blacklisted packages after whitelist
     * manipulations.
     */
    private void evaluatePolicies(List<String> packages) {
        final List<Policy> blacklistPolicies = PolicyManager.getPoliciesFor("blacklisted_apps");

        // Blacklist policies are walked from last to first. For each one, its patterns are
        // collected if its criteria match, then the whitelist policies ordered at or before it are
        // applied from last to first, whether or not the blacklist policy matched. A removal only
        // affects packages collected so far, so a package removed after one blacklist policy can
        // be added again by an earlier one unless a whitelist ordered before that one removes it
        // too.
        for (int i = blacklistPolicies.size() - 1; i >= 0; i--) {
            Policy blacklistPolicy = blacklistPolicies.get(i);
            // Criteria use the current time and the last known location from PolicyManager.
            if (blacklistPolicy.isCriteriaMatchedFor(criteriaContext, Calendar.getInstance(), PolicyManager.getLastLocation())) {
                collectBlacklisted(blacklistPolicy.getListFeatureValue("blacklisted_apps"), packages);
            }
            List<Policy> whitelistPolicies = getWhitelistedBefore(blacklistPolicy);
            for (int j = whitelistPolicies.size() - 1; j >= 0; j--) {
                Policy whitelistPolicy = whitelistPolicies.get(j);
                if (whitelistPolicy.isCriteriaMatchedFor(criteriaContext, Calendar.getInstance(), PolicyManager.getLastLocation())) {
                    removeWhitelisted(whitelistPolicy.getListFeatureValue("whitelisted_apps"), packages);
                }
            }
        }

    }

    public void refresh() {
        // Read before taking the lock, so the package scan does not keep other callers waiting.
        List<String> packages = packageStore.getInstalledPackageNamesSafe(true);
        synchronized (lock) {
            previousBlacklist.clear();
            // The old list is copied before being cleared, so applyBlacklist can re-enable
            // packages that are no longer forbidden.
            previousBlacklist = new ArrayList<>(forbiddenPackages);
            forbiddenPackages.clear();
            evaluatePolicies(packages);
            applyBlacklist();
        }
    }

    /**
     * Only the given package is matched against the patterns; other forbidden packages and the
     * snapshot are left as they are.
     */
    public void checkPackage(String packageName) {
        synchronized (lock) {
            List<String> packages = new ArrayList<>();
            packages.add(packageName);
            evaluatePolicies(packages);
            applyBlacklist();
        }
    }

    /**
     * Disables the package again if it is still forbidden and currently enabled; a package not on
     * the list is left alone.
     */
    public void releasePackage(String packageName) throws NotSupportedException {
        synchronized (lock) {
            if (forbiddenPackages.contains(packageName) && manager.isApplicationEnabled(packageName)) {
                manager.setApplicationEnabled(packageName, false, Util.InstanceType.CHILD);
            }
        }
    }

}
