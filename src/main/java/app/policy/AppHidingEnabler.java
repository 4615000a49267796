/*
 * Hides or suspends apps through the device policy service under the app's admin component. It
 * keeps the set of affected package names in stored settings so the same packages can be restored
 * later. hideApps and restoreHiddenApps work as a pair gated by that stored set: hiding runs only
 * while the set is empty, and restoring only while it is not. On Android N and later both act
 * directly through package suspension; on older versions they hand off to ComplianceService with
 * an action string. hideIfNotCompliant adds single packages to the same set.
 */
package app.policy;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import app.policy2.PolicyManager;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.services.ComplianceService;
import com.deskcenter.mobile.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AppHidingEnabler extends AppEnablerBase {
    private final ComponentName adminComponent;
    /**
     * Settings store for the hidden-app set, the compliance JSON and the handled system apps;
     * every method reads it fresh instead of caching values here.
     */
    private final PrefManager adminSettings;
    private DevicePolicyManager devicePolicyManager;
    private PackageManager packageManager;

    public AppHidingEnabler(Context context) {
        super(context);
        adminComponent = new ComponentName(context, MdmDeviceAdmin.class);
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminSettings = new PrefManager(context);
        packageManager = context.getPackageManager();
    }

    /**
     * Returns the entries of b that are absent from a, so argument order matters, and duplicates
     * in b collapse. Example: a = {x}, b = [x, y, y] gives {y}.
     */
    private Set<String> subtractSet(Set<String> a, List<String> b) {
        Set<String> result = new HashSet<>();

        for (String packageName : b) {
            if(!a.contains(packageName))
                result.add(packageName);
        }
        return result;
    }

    /**
     * Reports installed when getPackageInfo returns without NameNotFoundException; any other
     * exception propagates, which in setEnabledSystemApps lands in the outer catch.
     */
    private boolean isPackageInstalled(String packageName) {
        int flags = Util.getInstalledQueryFlags();
        boolean result = false;

        try {
            packageManager.getPackageInfo(packageName, flags);
            result = true;
        }catch (PackageManager.NameNotFoundException ignored) {
        }

        return result;
    }

    /**
     * Returns at once when the stored hidden set is non-empty, so a second call cannot widen an
     * existing hide; restoreHiddenApps has to clear the set first.
     */
    @Override
    public void hideApps(List<String> whitelist) {
        if (hasHiddenApps())
            return;

        List<String> installedApps = getInstalledPackageNames();
        Set<String> hiddenApps = new HashSet<>(adminSettings.getHiddenApps());

        // Matching is exact on package name; a package is added only when Util.isAppBlockable
        // accepts it and the whitelist omits it.
        for (String packageName : installedApps) {
            if(Util.isAppBlockable(context, packageName) && !whitelist.contains(packageName))
                hiddenApps.add(packageName);
        }

        // The set is stored only after the suspend call returns; the returned array holds the
        // names the service could not suspend, and it is only logged.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String[] result = devicePolicyManager.setPackagesSuspended(adminComponent,
                    hiddenApps.toArray(new String[0]), true);

            devicePolicyManager.setShortSupportMessage(adminComponent, context.getString(R.string.management_short_info_compliance));
            devicePolicyManager.setLongSupportMessage(adminComponent, context.getString(R.string.management_info_long_compliance));
            adminSettings.setHiddenApps(hiddenApps);
            Log.e("DOAppEnablerApi21", "hideAllApps: result: " + Arrays.toString(result));
        }
        else {
            Intent intent = new Intent(context, ComplianceService.class);
            // The cast requires whitelist to be an ArrayList at run time, or a ClassCastException
            // is thrown before the service starts; the stored set is not written on this path.
            intent.putStringArrayListExtra("whitelist", (ArrayList<String>) whitelist);
            intent.setAction("start_hide_all_apps");
            Util.startForegroundServiceCompat(context, intent);
        }
    }

    @Override
    public void hideIfNotCompliant(String packageName) {
        try {
            String compliance = adminSettings.getCompliance();
            JSONObject complianceJson = new JSONObject(compliance);
            // Keys missing from the JSON count as compliant because optBoolean defaults to true;
            // only an explicit false marks a failed check.
            boolean agreementCompliant = complianceJson.optBoolean("agreement_signed", true);
            boolean personalPasswordCompliant = complianceJson.optBoolean("password_sufficient", true);
            boolean parentPasswordCompliant = complianceJson.optBoolean("parent_password_sufficient", true);
            boolean osCompliant = complianceJson.optBoolean("osVersion", true);
            // The OS version result is ignored unless the settings enable hiding all apps for it.
            if(!adminSettings.isComplianceOsHideAllApps())
                osCompliant = true;

            List<String> whitelist = new PolicyManager(context).getComplianceWhitelist();
            // Any one failed check is enough. Example: agreement_signed true and
            // password_sufficient false still hides a blockable, non-whitelisted package.
            if(!agreementCompliant || !personalPasswordCompliant || !parentPasswordCompliant || !osCompliant) {
                if(Util.isAppBlockable(context, packageName) && !whitelist.contains(packageName)) {
                    Log.e("DOAppEnablerApi21", "hidePackageIfNotComplianceIsNotMet: hide: " + packageName);
                    // Suspension is used on N and later, and hiding before that; restoreHiddenApps
                    // on N and later unsuspends every name in the stored set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        String[] result = devicePolicyManager.setPackagesSuspended(adminComponent, new String[]{packageName}, true);
                        Log.e("DOAppEnablerApi21", "hidePackageIfNotComplianceIsNotMet: result: " + Arrays.toString(result));
                    }
                    else
                        devicePolicyManager.setApplicationHidden(adminComponent, packageName, true);

                    // Recording the package makes hasHiddenApps true, so a later hideApps call
                    // returns early and restoreHiddenApps will act on it.
                    Set<String> hiddenApps = new HashSet<>(adminSettings.getHiddenApps());
                    hiddenApps.add(packageName);
                    adminSettings.setHiddenApps(hiddenApps);
                    Log.e("DOAppEnablerApi21", "hidePackageIfNotComplianceIsNotMet: hiddenApps: " + hiddenApps.toString());
                }
            }
        } catch (Exception e) {
            // Malformed compliance JSON or a failing policy call ends here; if the failure comes
            // after the policy call, the package stays hidden but unrecorded.
            Log.e("DOAppEnablerApi21", "hidePackageIfNotComplianceIsNotMet: ", e);
        }
    }

    /**
     * Any exception from the query is logged and reads as not hidden.
     */
    @Override
    public boolean isAppHidden(String packageName) {
        try {
            return devicePolicyManager.isApplicationHidden(adminComponent, packageName);
        } catch (Exception e) {
            Log.e("DOAppEnablerApi21", "isAppHidden: ", e);
        }
        return false;
    }

    /**
     * Does nothing when the stored set is empty.
     */
    @Override
    public void restoreHiddenApps() {
        if (!hasHiddenApps())
            return;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Set<String> hiddenApps = new HashSet<>(adminSettings.getHiddenApps());
            String[] result = devicePolicyManager.setPackagesSuspended(adminComponent,
                    hiddenApps.toArray(new String[0]), false);
            // Passing null clears the support messages that hideApps set.
            devicePolicyManager.setShortSupportMessage(adminComponent, null);
            devicePolicyManager.setLongSupportMessage(adminComponent, null);

            // Emptying the set reopens the gate for the next hideApps call.
            adminSettings.setHiddenApps(new HashSet<String>());
            Log.e("DOAppEnablerApi21", "restoreHiddenApps: result: " + Arrays.toString(result));
        }
        else {
            Intent intent = new Intent(context, ComplianceService.class);
            intent.setAction("start_restore_hidden_apps");
            Util.startForegroundServiceCompat(context, intent);
        }
    }

    /**
     * Errors are logged and swallowed, so callers get no signal of failure.
     */
    @Override
    public void setAppHidden(String packageName, boolean hidden) {
        try {
            devicePolicyManager.setApplicationHidden(adminComponent, packageName, hidden);
        } catch (Exception e) {
            Log.e("DOAppEnablerApi21", "setAppHidden: ", e);
        }
    }

    /**
     * A null list counts as success with no change. Each package is recorded after its attempt,
     * even when it is not installed or enabling fails, so this method never retries it. Example:
     * stored {a} and list [a, b] handle only b.
     */
    @Override
    public boolean setEnabledSystemApps(List<String> enabledApps) throws NotSupportedException {
        if(enabledApps == null)
            return true;

        try {
            // Enable the listed system apps that are not in the stored set yet
            Set<String> alreadyRemovedApps = adminSettings.getRemovedSystemApps();
            for (String packageName : subtractSet(alreadyRemovedApps, enabledApps)) {
                if(isPackageInstalled(packageName)) {
                    // Per-package failures are caught here, so the loop goes on with the remaining
                    // packages.
                    try {
                        devicePolicyManager.enableSystemApp(adminComponent, packageName);
                        devicePolicyManager.setApplicationHidden(adminComponent, packageName, false);
                    } catch (Exception e2) {
                        Log.w("DOAppEnablerApi21", "setEnabledSystemApps: " + e2.getMessage());
                    }
                }
                adminSettings.addRemovedSystemApp(packageName);
            }
            return true;
        } catch (Exception e) {
            // Reached when reading settings or isPackageInstalled throws; packages later in the
            // loop are skipped and false is returned.
            Log.e("DOAppEnablerApi21", "Exception at setEnabledSystemApps: ", e);
        }
        return false;
    }

    /**
     * Does nothing below N. isSuspended is unboxed, so it must be non-null, and a
     * SecurityException from the service is logged rather than rethrown despite the throws clause.
     */
    @Override
    public void suspendApplications(Set<String> packages, Boolean isSuspended) throws SecurityException {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                devicePolicyManager.setPackagesSuspended(adminComponent, packages.toArray(new String[0]), isSuspended);
            } catch (SecurityException e) {
                Log.e("DOAppEnablerApi21", "Exception at suspendApplications: ", e);
            }
        }
    }

    public List<String> getInstalledPackageNames() {
        int flags;

        // On N and later the flags widen the query to disabled packages and to uninstalled ones
        // that keep their data, so those can be hidden too.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            flags = PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_DISABLED_UNTIL_USED_COMPONENTS | PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.GET_META_DATA;
        else
            flags = PackageManager.GET_META_DATA;

        List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(flags);
        List<String> result = new ArrayList<>();

        for (ApplicationInfo applicationInfo : installedApps) {
            result.add(applicationInfo.packageName);
        }

        return result;
    }

    /**
     * Gate checked by both hideApps and restoreHiddenApps.
     */
    public boolean hasHiddenApps() {
        return !adminSettings.getHiddenApps().isEmpty();
    }
}
