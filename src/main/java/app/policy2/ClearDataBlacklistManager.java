/*
 * Reconciles the device's clear-data restrictions with the clear_data_blacklist values of the
 * policies whose criteria currently match. The restricted set is remembered in PrefManager. A
 * permit pass re-allows stored packages that are no longer wanted, then a restrict pass blocks
 * wanted packages not yet stored. Each change to the store follows only a successful device call.
 */
package app.policy2;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.policy.Policy;

import app.network.SecureConnectionManager;
import app.policy.AppManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ClearDataBlacklistManager {

    private AppManager deviceManager;
    private PrefManager appManager;
    private final SecureConnectionManager criteriaContext;

    public ClearDataBlacklistManager(Context context) {
        deviceManager = DeviceManagerFactory.getInstance().getAppManager(context);
        appManager = new PrefManager(context);
        criteriaContext = new SecureConnectionManager(context);
    }

    /**
     * removeAll changes the caller's list in place, so already stored packages get no second
     * device call. A false result or an unsupported call leaves the package unstored and puts it
     * in failedList.
     */
    private void restrictClearData(List<String> parentList, List<String> failedList) {
        parentList.removeAll(appManager.getClearDataBlacklist());
        for (String packageName : parentList) {
            boolean result = false;
            try {
                result = deviceManager.setAllowPackageClearData(packageName, false);
            } catch (NotSupportedException e) {
                AppLogger.logWarning("ClearDataBlacklistManager", "setAllowPackageClearData is not supported for this device.");
            }
            if (result) {
                appManager.addToClearDataBlacklist(packageName);
            } else {
                failedList.add(packageName);
            }
        }
    }

    private List<String> collectFeatureValues(List<Policy> policies, String feature) {
        List<String> values = new ArrayList<>();
        for (Policy policy : policies) {
            if (policy.isCriteriaMatchedFor(criteriaContext, Calendar.getInstance(), PolicyManager.getLastLocation()))
                values.addAll(policy.getListFeatureValue(feature));
        }
        return values;
    }

    /**
     * The packages to release are the stored blacklist minus the wanted list, so only stored
     * entries are ever re-allowed.
     */
    private void permitClearData(List<String> parentList, List<String> failedList) {
        List<String> blockList = appManager.getClearDataBlacklist();

        blockList.removeAll(parentList);

        for (String packageName : blockList) {
            boolean result = false;
            try {
                result = deviceManager.setAllowPackageClearData(packageName, true);
            } catch (NotSupportedException e) {
                AppLogger.logWarning("ClearDataBlacklistManager", "setAllowPackageClearData is not supported for this device.");
            }
            if (result) {
                appManager.removeFromClearDataBlacklist(packageName);
            } else {
                failedList.add(packageName);
            }
        }
    }

    /**
     * Order matters, because restrict shrinks packageList. Stored [a,b], wanted [b,c]: permit
     * releases a, restrict blocks c, and the store becomes [b,c]. With restrict first, permit
     * would see only [c] and release b too. Returns true only if neither pass failed.
     */
    private boolean enforceClearDataList(List<String> packageList) {
        List<String> failedRestrictList = new ArrayList<>();
        List<String> failedPermitList = new ArrayList<>();
        permitClearData(packageList, failedPermitList);
        restrictClearData(packageList, failedRestrictList);
        if (failedRestrictList.isEmpty() && failedPermitList.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The success flag of the reconciliation is discarded.
     */
    public void apply(List<Policy> parents) {
        List<String> packages = collectFeatureValues(parents, "clear_data_blacklist");
        enforceClearDataList(packages);
    }
}
