/*
 * Keeps device install and uninstall restrictions in step with wanted package lists, separately
 * for the CHILD and PARENT instance types. For each kind, a permit pass lifts restrictions on
 * stored packages that are no longer wanted. A restrict pass then restricts wanted packages not
 * yet stored. Each success updates the PrefManager store under the key install or uninstall, and
 * each failure lands in a list. applyInstallPolicy and applyBlacklists run these passes, while
 * isInstallBlacklisted and isUninstallBlacklisted only look up policy values.
 */
package app.policy2;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.Util.InstanceType;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.policy.Policy;

import app.network.SecureConnectionManager;
import app.policy.AppManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class InstallBlacklistManager {

    private AppManager deviceManager;
    private PrefManager appManager;
    private final SecureConnectionManager criteriaContext;
    /**
     * The app's own package name, which restrictInstallation never restricts.
     */
    private final String packageName;
    private final Context context;

    public InstallBlacklistManager(Context context) {
        deviceManager = DeviceManagerFactory.getInstance().getAppManager(context);
        appManager = new PrefManager(context);
        criteriaContext = new SecureConnectionManager(context);
        packageName = context.getPackageName();
        this.context = context;
    }

    /**
     * For an instance type other than CHILD or PARENT, the stored list stays a fresh empty list,
     * so no package is skipped and successes are recorded nowhere. removeAll takes already stored
     * packages out of the caller's list in place.
     */
    private void restrictInstallation(List<String> parentList, List<String> failedList, InstanceType instanceType) {
        List<String> blackList = new ArrayList<String>();
        if (instanceType == InstanceType.CHILD)
            blackList = appManager.getAppBlacklist("install");
        else if (instanceType == InstanceType.PARENT)
            blackList = appManager.getParentBlacklist("install");

        parentList.removeAll(blackList);
        for (String packageName : parentList) {
            boolean result = false;
            // Own, kiosk and settings packages are skipped and not reported as failures
            boolean handledSpecialCase = false;
            try {
                // Three packages are never restricted here: this app, the kiosk package and the
                // settings package. They reach neither the device call nor the store, and
                // handledSpecialCase keeps them out of failedList. A null name falls through to
                // the device call.
                if (packageName != null && packageName.equals(this.packageName)) {
                    handledSpecialCase = true;
                } else if (packageName != null && packageName.equals("com.sec.android.kiosk")) {
                    handledSpecialCase = true;
                } else if (packageName != null && packageName.equals(Util.getSettingsPackageName(context))) {
                    handledSpecialCase = true;
                } else {
                    // The install policy is set only after the install restriction succeeds, and
                    // its own result does not change result.
                    result = deviceManager.setAllowPackageInstallation(packageName, false, instanceType);
                    if (result)
                        deviceManager.setInstallPolicyForPackage(packageName, false, instanceType);
                }
            } catch (NotSupportedException e) {
                AppLogger.logWarning("InstallBlacklistManager", "setAllowPackageInstallation is not supported for this device.");
            }
            if (result) {
                if (instanceType == InstanceType.CHILD)
                    appManager.addToAppBlacklist("install", packageName);
                else if (instanceType == InstanceType.PARENT)
                    appManager.addToParentBlacklist("install", packageName);
            } else {
                if (!handledSpecialCase)
                    failedList.add(packageName);
            }
        }
    }

    /**
     * Same reconciliation as restrictInstallation but with no exempt packages, so this app's own
     * package is restricted from uninstall when it is listed.
     */
    private void restrictUninstallation(List<String> parentList, List<String> failedList, InstanceType instanceType) {
        List<String> blackList = new ArrayList<String>();
        if (instanceType == InstanceType.CHILD)
            blackList = appManager.getAppBlacklist("uninstall");
        else if (instanceType == InstanceType.PARENT)
            blackList = appManager.getParentBlacklist("uninstall");

        parentList.removeAll(blackList);
        for (String packageName : parentList) {
            boolean result = false;
            try {
                result = deviceManager.setAllowPackageUninstallation(packageName, false, instanceType);
            } catch (NotSupportedException e) {
                AppLogger.logWarning("InstallBlacklistManager", "setAllowPackageUninstallation is not supported for this device.");
            }
            if (result) {
                if (instanceType == InstanceType.CHILD)
                    appManager.addToAppBlacklist("uninstall", packageName);
                else if (instanceType == InstanceType.PARENT)
                    appManager.addToParentBlacklist("uninstall", packageName);
            } else {
                failedList.add(packageName);
            }
        }
    }

    /**
     * Drops packageName from the stored install list of the type when it is there, with no device
     * call. restrictInstallation skips only stored packages, so the following enforceInstallList
     * restricts the package anew if it is still wanted. Stored [x] with wanted [x] becomes stored
     * []; the restrict pass then calls the device for x and stores it again.
     */
    private void removeInstallEntry(String packageName, List<String> parentInstallList, InstanceType instanceType) {
        boolean containsInstall = parentInstallList.contains(packageName);
        List<String> blackList = new ArrayList<String>();
        if (instanceType == InstanceType.CHILD)
            blackList = appManager.getAppBlacklist("install");
        else if (instanceType == InstanceType.PARENT)
            blackList = appManager.getParentBlacklist("install");
        boolean containsInstallBlackList = blackList.contains(packageName);
        if (containsInstall || containsInstallBlackList){
            if (containsInstallBlackList) {
                if (instanceType == InstanceType.CHILD)
                    appManager.removeFromAppBlacklist("install", packageName);
                else if (instanceType == InstanceType.PARENT)
                    appManager.removeFromAppParentBlacklist("install", packageName);
            }
        }
    }

    /**
     * Duplicates across matching policies are kept; only exact names are compared later.
     */
    private List<String> collectFeatureValues(List<Policy> policies, String feature) {
        List<String> values = new ArrayList<>();
        for (Policy policy : policies) {
            if (policy.isCriteriaMatchedFor(criteriaContext, Calendar.getInstance(), PolicyManager.getLastLocation()))
                values.addAll(policy.getListFeatureValue(feature));
        }
        return values;
    }

    /**
     * Releases every stored install entry that is not in parentList. On a successful device call
     * the install policy follows and the entry leaves the store; a failure keeps it stored and
     * adds it to failedList.
     */
    private void permitInstallation(List<String> parentList, List<String> failedList, InstanceType instanceType) {
        List<String> blackList = new ArrayList<String>();

        if (instanceType == InstanceType.CHILD)
            blackList = appManager.getAppBlacklist("install");
        else if (instanceType == InstanceType.PARENT)
            blackList = appManager.getParentBlacklist("install");
        blackList.removeAll(parentList);
        for (String packageName : blackList) {
            boolean result = false;
            try {
                result = deviceManager.setAllowPackageInstallation(packageName, true, instanceType);
                if (result)
                    deviceManager.setInstallPolicyForPackage(packageName, true, instanceType);
            } catch (NotSupportedException e) {
                AppLogger.logWarning("InstallBlacklistManager", "setAllowPackageInstallation is not supported for this device.");
            }
            if (result) {
                if (instanceType == InstanceType.CHILD)
                    appManager.removeFromAppBlacklist("install", packageName);
                else if (instanceType == InstanceType.PARENT)
                    appManager.removeFromAppParentBlacklist("install", packageName);
            } else {
                failedList.add(packageName);
            }
        }
    }

    /**
     * Reads the uninstall record of the given instanceType.
     */
    private void permitUninstallation(List<String> parentList, List<String> failedList, InstanceType instanceType) {
        // Same as permitInstallation for the uninstall store, without the install policy call; the
        // stored list minus parentList gives the packages to release.
        List<String> blackList = new ArrayList<String>();
        if (instanceType == InstanceType.CHILD)
            blackList = appManager.getAppBlacklist("uninstall");
        else if (instanceType == InstanceType.PARENT)
            blackList = appManager.getParentBlacklist("uninstall");

        blackList.removeAll(parentList);

        for (String packageName : blackList) {
            boolean result = false;
            try {
                result = deviceManager.setAllowPackageUninstallation(packageName, true, instanceType);
            } catch (NotSupportedException e) {
                AppLogger.logWarning("InstallBlacklistManager", "setAllowPackageUninstallation is not supported for this device.");
            }
            if (result) {
                if (instanceType == InstanceType.CHILD)
                    appManager.removeFromAppBlacklist("uninstall", packageName);
                else if (instanceType == InstanceType.PARENT)
                    appManager.removeFromAppParentBlacklist("uninstall", packageName);
            } else {
                failedList.add(packageName);
            }
        }
    }

    /**
     * Permit must run before restrict, since restrict removes stored entries from packageList.
     * Stored [a,b], wanted [b,c]: permit releases a, then restrict turns [b,c] into [c] and
     * restricts c, leaving stored [b,c]. In the other order, permit would see wanted [c] and also
     * release b. Returns true only when neither pass recorded a failure.
     */
    private boolean enforceInstallList(List<String> packageList, InstanceType instanceType) {
        List<String> failedRestrictList = new ArrayList<>();
        List<String> failedPermitList = new ArrayList<>();
        permitInstallation(packageList, failedPermitList, instanceType);
        restrictInstallation(packageList, failedRestrictList, instanceType);
        return failedRestrictList.isEmpty() && failedPermitList.isEmpty();
    }

    /**
     * Same two passes for the uninstall store, in the same order for the same reason.
     */
    private boolean enforceUninstallList(List<String> packageList, InstanceType instanceType) {
        List<String> failedRestrictList = new ArrayList<>();
        List<String> failedPermitList = new ArrayList<>();
        permitUninstallation(packageList, failedPermitList, instanceType);
        restrictUninstallation(packageList, failedRestrictList, instanceType);
        return failedRestrictList.isEmpty() && failedPermitList.isEmpty();
    }

    /**
     * With remove set, first clears packageName from the stored install list, then reconciles both
     * lists. The results of both passes are discarded.
     */
    public void applyInstallPolicy(String packageName, boolean remove, List<String> installBlacklist, List<String> uninstallBlackList, InstanceType instanceType) {
        if (remove)
            removeInstallEntry(packageName, installBlacklist, instanceType);
        enforceInstallList(installBlacklist, instanceType);
        enforceUninstallList(uninstallBlackList, instanceType);
    }

    /**
     * Reconciles both lists without clearing any single entry first, and discards both results.
     */
    public void applyBlacklists(List<String> installBlacklist, List<String> uninstallBlackList, InstanceType instanceType) {
        enforceInstallList(installBlacklist, instanceType);
        enforceUninstallList(uninstallBlackList, instanceType);
    }

    /**
     * Gathers install_blacklists values from every policy whose criteria match now and at the last
     * location, then tests exact membership. The stored lists are not consulted.
     */
    public boolean isInstallBlacklisted(List<Policy> parents, String packageName) {
        return collectFeatureValues(parents, "install_blacklists").contains(packageName);
    }

    /**
     * Same check against uninstall_blacklists.
     */
    public boolean isUninstallBlacklisted(List<Policy> parents, String packageName) {
        return collectFeatureValues(parents, "uninstall_blacklists").contains(packageName);
    }
}
