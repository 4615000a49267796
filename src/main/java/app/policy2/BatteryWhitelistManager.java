/*
 * Passes the app manager the battery_optimization_whitelist values of every policy whose criteria
 * match the current time and last known location. A device that does not support this only
 * produces a log line.
 */
package app.policy2;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.policy.Policy;

import app.network.SecureConnectionManager;
import app.policy.AppManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BatteryWhitelistManager {

    private AppManager deviceManager;
    private final SecureConnectionManager criteriaContext;

    public BatteryWhitelistManager(Context context) {
        deviceManager = DeviceManagerFactory.getInstance().getAppManager(context);
        criteriaContext = new SecureConnectionManager(context);
    }

    /**
     * Takes a fresh Calendar for each policy and joins the values of all matching policies,
     * duplicates kept. No policies gives an empty list.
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
     * The whole list goes in one call, including when it is empty.
     */
    public void apply(List<Policy> parents) {
        List<String> packages = collectFeatureValues(parents, "battery_optimization_whitelist");
        try {
            deviceManager.setBatteryOptimizationWhitelist(packages);
        } catch (NotSupportedException e) {
            AppLogger.logInfo("BatteryOptWhiteListMan", "NotSupportedException: " + e.getMessage());
        }
    }
}
