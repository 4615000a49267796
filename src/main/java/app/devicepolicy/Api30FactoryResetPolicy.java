/*
 * Keeps the factory reset protection accounts in step with a JSON array, using the inherited
 * devicePolicyManager and adminComponent. setWhitelistedApps takes each entry's "googleAccountID"
 * and asks isFactoryResetAccountsChanged whether the stored accounts differ. It writes a new
 * enabled policy only when they do, and clears an existing policy when the array is null or empty.
 */
package app.devicepolicy;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.app.admin.FactoryResetProtectionPolicy;
import android.content.Context;
import android.os.Build;

import com.lannomex.android.bormdm.app.Util;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

@TargetApi(Build.VERSION_CODES.R)
public class Api30FactoryResetPolicy extends DeviceOwnerManager {
    /**
     * Returns true when there is no policy or no account list. Otherwise it sorts both lists in
     * place, so the caller's list is reordered, and compares them. ["b","a"] equals ["a","b"], but
     * ["a","a"] differs from ["a"].
     */
    protected boolean isFactoryResetAccountsChanged(List<String> configuredaccountids, FactoryResetProtectionPolicy factoryResetProtectionPolicy) {

        if (factoryResetProtectionPolicy == null)
            return true;
        else {
            List<String> accountids = factoryResetProtectionPolicy.getFactoryResetProtectionAccounts();
            if (accountids == null)
                return true;

            Collections.sort(configuredaccountids);
            Collections.sort(accountids);
            return !configuredaccountids.equals(accountids);
        }
    }

    @Override
    public void setWhitelistedApps(JSONArray whitelistedapps) {
        DevicePolicyManager manager = devicePolicyManager;
        FactoryResetProtectionPolicy factoryResetProtectionPolicy = manager.getFactoryResetProtectionPolicy(adminComponent);
        // Clearing happens only if a policy exists, which avoids a needless framework write.
        if (whitelistedapps == null || whitelistedapps.length() == 0) {
            if (factoryResetProtectionPolicy != null)
                manager.setFactoryResetProtectionPolicy(adminComponent, null);
            return;
        }


        List<String> accountids = Util.getListFromJsonArray(String.class, whitelistedapps, "googleAccountID");

        // The rebuilt policy is always enabled and holds exactly the configured IDs.
        if (isFactoryResetAccountsChanged(accountids, factoryResetProtectionPolicy))
            manager.setFactoryResetProtectionPolicy(adminComponent, new FactoryResetProtectionPolicy.Builder().setFactoryResetProtectionAccounts(accountids).setFactoryResetProtectionEnabled(true).build());
    }



    public Api30FactoryResetPolicy(Context context) {
        super(context);
    }
}
