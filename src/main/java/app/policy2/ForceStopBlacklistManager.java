/*
 * Brings force-stop restrictions in line with the force_stop_blacklist values of matching
 * policies. The permit pass allows force stop for every installed package not on the wanted list
 * and removes each success from the stored blacklist. The restrict pass then blocks wanted
 * packages not already stored and adds them. Packages whose device call fails or is unsupported
 * are collected but not reported further.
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

public class ForceStopBlacklistManager {

    private AppManager deviceManager;
    private PrefManager appManager;
    private final SecureConnectionManager criteriaContext;

    public ForceStopBlacklistManager(Context context) {
        deviceManager = DeviceManagerFactory.getInstance().getAppManager(context);
        appManager = new PrefManager(context);
        criteriaContext = new SecureConnectionManager(context);
    }

    /**
     * parentList is the caller's list, so removeAll strips already stored packages from it in
     * place, and those get no new device call.
     */
    private void restrictForceStop(List<String> parentBlacklist, List<String> failedList) throws NotSupportedException {
        List<String> parentList = parentBlacklist;
        parentList.removeAll(appManager.getForceStopBlacklist());
        for (String packageName : parentList) {
            boolean result = false;
            try {
                result = deviceManager.setAllowPackageForceStop(packageName, false);
            } catch (NotSupportedException e) {
                AppLogger.logWarning("ForceStopBlacklistManager", "setAllowPackageForceStop is not supported for this device.");
            }
            if (result) {
                appManager.addToForceStopBlacklist(packageName);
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
     * The permit pass covers every package from getAllAppPackages, not only stored ones, so each
     * apply re-allows force stop on all unlisted packages. Installed [a,b,c], stored [b], wanted
     * [b,c]: a is allowed, then restrict skips b and blocks c.
     */
    private void permitForceStop(List<String> parentList, List<String> failedList) throws NotSupportedException {
        List<String> allowList = deviceManager.getAllAppPackages();

        allowList.removeAll(parentList);

        for (String packageName : allowList) {
            boolean result = false;
            try {
                result = deviceManager.setAllowPackageForceStop(packageName, true);
            } catch (NotSupportedException e) {
                AppLogger.logWarning("ForceStopBlacklistManager", "setAllowPackageForceStop is not supported for this device.");
            }
            if (result) {
                appManager.removeFromForceStopBlacklist(packageName);
            } else {
                failedList.add(packageName);
            }
        }
    }

    /**
     * Permit runs first because it needs the full wanted list, and restrict then removes stored
     * names from that list.
     */
    private boolean enforceForceStopList(List<String> packageList) throws NotSupportedException {
        List<String> failedRestrictList = new ArrayList<>();
        List<String> failedPermitList = new ArrayList<>();
        permitForceStop(packageList, failedPermitList);
        restrictForceStop(packageList, failedRestrictList);
        return failedRestrictList.isEmpty() && failedPermitList.isEmpty();
    }

    /**
     * getAllAppPackages sits outside any try, so anything it throws ends apply before any package
     * is restricted.
     */
    public void apply(List<Policy> parents) throws NotSupportedException {
        List<String> packages = collectFeatureValues(parents, "force_stop_blacklist");
        enforceForceStopList(packages);
    }
}
