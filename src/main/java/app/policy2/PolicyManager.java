/*
 * Keeps one shared, ordered set of policies and, for each feature, picks the value that applies to
 * the current profile side, time, network and last known location. It pushes those values to
 * device-control helpers and to preference storage. Most changes to the set (add, set, replace,
 * update, remove, clear) end in refreshPolicies, which runs applyPolicies from memory and then
 * rewrites the persisted queue from the in-memory set. applyPolicies runs applyDeviceRestrictions
 * once per profile pass, switching childProfile and instanceType between passes, then the merged
 * personal settings. The policy set, its lock, the location and the flags are static and shared by
 * every instance; the helpers and the profile selector belong to one instance.
 */
package app.policy2;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.BorSecureApp;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.ExecutorHolder;
import com.lannomex.android.bormdm.app.KnoxManager;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.QueueDatabase;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.activities.PolicyActivity;
import com.lannomex.android.bormdm.app.activities.PolicyDetailsActivity;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.firewall.FirewallRules;
import com.lannomex.android.bormdm.app.policy.Criterion;
import com.lannomex.android.bormdm.app.policy.Feature;
import com.lannomex.android.bormdm.app.policy.InvalidPolicyException;
import com.lannomex.android.bormdm.app.policy.Policy;
import com.lannomex.android.bormdm.app.policy.violation.ViolationManager;
import com.lannomex.android.bormdm.app.services.ComplianceService;

import net.seldedex.BaseApnProvider;
import devicefiles.DeviceFilesTask;
import app.devicepolicy.DeviceManager;
import app.devicepolicy.DeviceManagerHelper;
import email.BaseEmailManager;
import enrollment.EnrollmentClient;
import app.network.SecureConnectionManager;
import app.network.WifiConfigurator;
import app.permission.PermissionHelper;
import app.phonecontrol.BaseWifiRestriction;
import app.phonecontrol.PhoneRestrictionManager;
import app.policy.AppEnablerBase;
import app.policy.AppManager;
import app.queue.QueueStore;
import app.screenlock.ScreenLockManager;
import app.usage.NotSupportedStub;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolicyManager {
    /**
     * Used to build helpers, send broadcasts, resolve the package name and query owner and profile
     * state on each apply pass.
     */
    protected final Context context;

    /**
     * Iteration order comes from Policy.ASCENDING_COMPARATOR, and the first* lookups return the
     * first match in that order, so the comparator decides which policy wins a feature. As a
     * TreeSet, it drops any added policy that compares equal to one already present, even when
     * equals says they differ.
     */
    private static final TreeSet<Policy> policies = new TreeSet<>(Policy
        .ASCENDING_COMPARATOR);
    /**
     * Static like the set it guards, so every instance synchronizes on the same monitor. It is
     * reentrant for one thread, which is why lookups can run while a caller already holds it.
     */
    private static final Object policyLock = new Object();
    /**
     * Static, so a location set through setLocation is seen by every instance. It stays null
     * until a location is first fetched, and criteria checks receive that null as it is.
     */
    private static Location lastLocation = null;
    /**
     * Raised through setPendingApply (for example by setAdminDisabled or setUninstallRequested)
     * and cleared at the start of applyPolicies. refreshLocation only re-applies while it is set.
     */
    private static boolean pendingApply = false;
    /** Set while device admin rights are lost (setAdminDisabled). */
    private static volatile boolean adminDisabled = false;
    /** Set when an uninstall was started with the uninstall block lifted. */
    private static volatile boolean uninstallRequested = false;

    /**
     * Created on first use in applyApnList and then reused.
     */
    private BaseApnProvider apnSettings;
    /**
     * Created on first use in applyAppNetworkLogList and then reused.
     */
    private NotSupportedStub networkLogs;
    /**
     * Created lazily by whichever SMS, MMS, contact or call-list method runs first in a pass, then
     * shared by the rest.
     */
    private PhoneRestrictionManager smsMmsControl;

    /**
     * Receives most allow and deny flags together with instanceType, so the same call reaches
     * whichever profile the current pass targets.
     */
    private DeviceManager restrictionsManager;
    private RunningBlacklistManager deviceCleanup;
    private InstallBlacklistManager appInstallManager;
    private ClearDataBlacklistManager appBlockManager;
    private ForceStopBlacklistManager forceStopManager;
    private MeteredDataUsageManager meteredDataManager;
    private BaseWifiRestriction wifiManager;
    private BatteryWhitelistManager batteryManager;
    private PrefManager preferenceStore;
    /**
     * Persisted copy of the policy set. savePoliciesToDisk rewrites it, reloadPolicies and
     * findPolicyWithFeature read it, and removeInvalidFeatures updates single items in it.
     */
    private QueueDatabase<Policy> policyStore;
    /**
     * Passed to every isCriteriaMatchedFor check as the network state source; applyForceVpn and
     * applyForceVpnTimeout also use it to start force VPN and reset its timeout.
     */
    private SecureConnectionManager wifiConfigManager;
    /**
     * Sets password quality and lock timeouts and reports whether the current password meets them;
     * applyComplianceState asks it for a password change.
     */
    private ScreenLockManager passwordManager;
    /**
     * Supplies the last known location, the device-admin state and the messaging-app check.
     */
    private AndroidHelper deviceStateChecker;
    private AppManager appManager;
    private FirewallRules firewallManager;
    /**
     * Gates brightness, rotation, wallpaper and device-file steps on the matching permission
     * checks.
     */
    private PermissionHelper systemChecker;
    /**
     * Suspends and unsuspends packages, enables system apps, and hides or restores apps for
     * compliance.
     */
    private AppEnablerBase accountManager;
    private TimeZoneManager screenLockManager;
    private KnoxManager exchangeManager;
    /**
     * Shared by all violations in applyViolations; each violation JSON is set on it and handled
     * before the next is set.
     */
    private ViolationManager violationManager;
    private BaseEmailManager restrictionsBridge;

    /**
     * Profile target passed to most helpers. applyPolicies sets it before each pass, and
     * applyDeviceRestrictions reads it to choose which blocks run.
     */
    private Util.InstanceType instanceType;
    /**
     * Compared with Policy.isToSecondaryProfile in the profile-filtered lookups, so a pass only
     * sees policies written for the side it is applying.
     */
    private boolean childProfile;
    /**
     * Removed from the suspend list in applySuspendList, so this app is not passed for suspension.
     */
    private final String packageName;

    /**
     * Builds most helpers eagerly; the APN provider, network-log stub and phone restriction
     * manager wait until first use. Until applyPolicies runs, childProfile is false and
     * instanceType is CHILD, so lookups made earlier see the non-secondary side.
     */
    public PolicyManager(Context context) {
        this.context = context;
        restrictionsManager = DeviceManagerFactory.getInstance().createDeviceManager(context);
        deviceCleanup = new RunningBlacklistManager(context);
        appInstallManager = new InstallBlacklistManager(context);
        appBlockManager = new ClearDataBlacklistManager(context);
        forceStopManager = new ForceStopBlacklistManager(context);
        meteredDataManager = new MeteredDataUsageManager(context);
        wifiManager = DeviceManagerFactory.getInstance().createSettingsManager(context);
        batteryManager = new BatteryWhitelistManager(context);
        preferenceStore = new PrefManager(context);
        policyStore = new QueueStore(context).policyQueue();
        wifiConfigManager = new SecureConnectionManager(context);
        passwordManager = DeviceManagerFactory.getInstance().createScreenLockManager(context);
        deviceStateChecker = new AndroidHelper(context);
        appManager = DeviceManagerFactory.getInstance().createAppControlManager(context);
        firewallManager = DeviceManagerFactory.getInstance().createFirewallManager(context);
        systemChecker = new PermissionHelper(context);
        accountManager = DeviceManagerFactory.getInstance().createAppEnabler(context);
        screenLockManager = new TimeZoneManager(context);
        exchangeManager = new KnoxManager(context);
        violationManager = new ViolationManager(context);
        restrictionsBridge = DeviceManagerFactory.getInstance().createEmailManager(context);
        instanceType = Util.InstanceType.CHILD;
        childProfile = false;
        packageName = context.getPackageName();
    }

    // Feature getters
    private Boolean findBooleanFeature(String featureName) {
        // Returns the value of the first policy in set order that targets the current profile
        // side, has the feature and whose criteria match now (lastLocation may still be null).
        // null means no policy qualified, and callers read that as "leave unchanged". The current
        // time is taken again for each policy checked.
        synchronized (policyLock) {
            for (Policy policy : policies) {
                if (policy.isToSecondaryProfile() == childProfile
                    && policy.hasFeature(featureName)
                    && policy.isCriteriaMatchedFor(wifiConfigManager, Calendar.getInstance(), lastLocation)) {
                    Boolean result = policy.getBooleanFeatureValue(featureName);
                    AppLogger.debug("PolicyManager", policy.getName()
                        + " is applied for feature '" + featureName + "', value=" + result);
                    return result;
                }
            }
        }
        return null;
    }

    // Combines the values of all matching policies regardless of profile
    private boolean andBooleanFeature(String featureName, boolean baseValue) {
        // Unlike the first-match lookups, this ANDs the value of every matching policy from both
        // profile sides into baseValue. With base true, matches true then false give false; with
        // no match, baseValue comes back unchanged. No early exit, and the log shows the running
        // result after each match.
        boolean result = baseValue;
        synchronized (policyLock) {
            for (Policy policy : policies) {
                if (policy.hasFeature(featureName)
                    && policy.isCriteriaMatchedFor(wifiConfigManager, Calendar.getInstance(), lastLocation)) {
                    result &= policy.getBooleanFeatureValue(featureName);
                    AppLogger.debug("PolicyManager", policy.getName()
                        + " is applied for feature '" + featureName + "', value=" + result);
                }
            }
        }
        return result;
    }

    /**
     * Same first-match rule and profile filter as findBooleanFeature, reading the numeric value;
     * null when no policy qualifies.
     */
    private Integer findIntegerFeature(String featureName) {
        synchronized (policyLock) {
            for (Policy policy : policies) {
                if (policy.isToSecondaryProfile() == childProfile
                    && policy.hasFeature(featureName)
                    && policy.isCriteriaMatchedFor(wifiConfigManager, Calendar.getInstance(), lastLocation)) {
                    Integer result = policy.getNumberFeatureValue(featureName);
                    AppLogger.debug("PolicyManager", policy.getName()
                        + " is applied for feature '" + featureName + "', value=" + result);
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Like findIntegerFeature but without the profile-side filter, so the first matching policy
     * from either side wins.
     */
    private Integer findNumberFeature(String featureName) {
        synchronized (policyLock) {
            for (Policy policy : policies) {
                if (policy.hasFeature(featureName)
                    && policy.isCriteriaMatchedFor(wifiConfigManager, Calendar.getInstance(), lastLocation)) {
                    Integer result = policy.getNumberFeatureValue(featureName);
                    AppLogger.debug("PolicyManager", policy.getName()
                        + " is applied for feature '" + featureName + "', value=" + result);
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * First-match, profile-filtered lookup of a string value; null when none qualifies, while an
     * empty string is returned as is and callers test for both.
     */
    private String findStringFeature(String featureName) {
        synchronized (policyLock) {
            for (Policy policy : policies) {
                if (policy.isToSecondaryProfile() == childProfile
                    && policy.hasFeature(featureName)
                    && policy.isCriteriaMatchedFor(wifiConfigManager, Calendar.getInstance(), lastLocation)) {
                    String result = policy.getStringFeatureValue(featureName);
                    AppLogger.debug("PolicyManager", policy.getName()
                        + " is applied for feature '" + featureName + "', value=" + result);
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Concatenates the lists of every qualifying policy in set order and keeps duplicates: A
     * giving [x, y] and B giving [y] yields [x, y, y]. The candidates are snapshotted under
     * policyLock by getPoliciesWithFeature, while profile and criteria checks run after the lock
     * is released. Empty when nothing qualifies.
     */
    private List<String> collectStringList(String featureName) {
        List<Policy> matchingPolicies = getPoliciesWithFeature(featureName);
        List<String> resultList = new ArrayList<>();
        for (Policy policy : matchingPolicies) {
            if (policy.isToSecondaryProfile() == childProfile
                && policy.isCriteriaMatchedFor(wifiConfigManager, Calendar.getInstance(), getLastLocation())) {
                List<String> itemList = policy.getListFeatureValue(featureName);
                if (itemList != null) {
                    resultList.addAll(itemList);
                }
            }
        }
        return resultList;
    }

    /**
     * Returns only the first qualifying policy's list, without merging, and may return null either
     * when none qualifies or when that policy's list is null.
     */
    private List<String> findListFeature(String featureName) {
        synchronized (policyLock) {
            for (Policy policy : policies) {
                if (policy.isToSecondaryProfile() == childProfile
                    && policy.hasFeature(featureName)
                    && policy.isCriteriaMatchedFor(wifiConfigManager, Calendar.getInstance(), lastLocation)) {
                    List<String> result = policy.getListFeatureValue(featureName);
                    AppLogger.debug("PolicyManager", policy.getName()
                        + " is applied for feature '" + featureName + "'");
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first qualifying policy's value, or fallback when none qualifies. For example,
     * with no policy setting the camera feature, applyCamera passes true. Most apply steps use
     * this, so their defaults are the fallbacks written at each call.
     */
    public boolean getBooleanPolicy(String featureName, boolean fallback) {
        synchronized (policyLock) {
            for (Policy policy : policies) {
                if (policy.isToSecondaryProfile() == childProfile
                    && policy.hasFeature(featureName)
                    && policy.isCriteriaMatchedFor(wifiConfigManager, Calendar.getInstance(), lastLocation)) {
                    fallback = policy.getBooleanFeatureValue(featureName);
                    AppLogger.debug("PolicyManager", policy.getName()
                        + " is applied for feature '" + featureName + "', value=" + fallback);
                    break;
                }
            }
            return fallback;
        }
    }

    // Notifications and persistence
    private void savePoliciesToDisk() {
        // The queue is rewritten, not diffed: it is cleared and every in-memory policy is pushed
        // again, each with its queue id reset to null first. policyLock is held throughout, so the
        // set cannot change between the clear and the pushes.
        synchronized (policyLock) {
            TreeSet<Policy> allPolicies = policies;
            AppLogger.info("PolicyManager", allPolicies.size() + " policies will be saved to disk.");
            policyStore.clearQueue();
            for (Policy policy : allPolicies) {
                policy.setQueueId(null);
                policyStore.pushItem(policy);
            }
        }
    }

    /**
     * True exactly when the profile-filtered first-match lookups would find a policy;
     * applyAutomaticTime uses it to skip the call when no policy sets the feature.
     */
    private boolean hasPolicyFeature(String featureName) {
        synchronized (policyLock) {
            for (Policy policy : policies) {
                if (policy.isToSecondaryProfile() == childProfile
                    && policy.hasFeature(featureName)
                    && policy.isCriteriaMatchedFor(wifiConfigManager, Calendar.getInstance(), lastLocation)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The duplicate test uses equals and is separate from the TreeSet comparator. A duplicate
     * returns early without a refresh; otherwise the policy is added, though the set itself may
     * still drop it if it compares equal to another.
     */
    public void addPolicy(Policy newPolicy) {
        AppLogger.info("PolicyManager", "policy to be added: " + newPolicy);
        synchronized (policyLock) {
            for (Policy policy : policies) {
                if (policy.equals(newPolicy)) {
                    AppLogger.info("PolicyManager", "Policy already exists: " + policy);
                    return;
                }
            }
            policies.add(newPolicy);
        }
        // Runs after policyLock is released, so the long apply-and-save pass does not keep the
        // lock held from the add onward.
        refreshPolicies();
    }

    /**
     * Drops every "default"-typed policy, then adds the given one if it has features; a null or
     * featureless policy only clears the defaults. When addPolicy does add, it refreshes too, so
     * this path runs two full apply-and-save passes.
     */
    public void setPolicy(Policy policy) {
        removeDefaultPolicies();
        if (policy != null && !policy.getFeatures().isEmpty()) {
            addPolicy(policy);
        }
        refreshPolicies();
    }

    /**
     * Same shape as setPolicy for "always"-typed policies, including the second refresh after a
     * successful add.
     */
    public void setAlwaysPolicy(Policy policy) {
        removeAlwaysPolicies();
        if (policy != null && !policy.getFeatures().isEmpty()) {
            addPolicy(policy);
        }
        refreshPolicies();
    }

    /**
     * Removes the "profile"-typed policies of the group, then adds the new list without the equals
     * check addPolicy makes, so only the set's comparator filters duplicates. A null groupId
     * matches policies whose group is null.
     */
    public void replaceGroupPolicies(List<Policy> updatedPolicies, String groupId) {
        removeGroupPolicies(groupId);
        synchronized (policyLock) {
            policies.addAll(updatedPolicies);
        }
        refreshPolicies();
    }

    /**
     * Changes the in-memory policies only, with no apply and no save. The removal reaches devices
     * and disk on the next refresh.
     */
    public static void removeFeaturesOfType(String type) {
        synchronized (policyLock) {
            for (Policy policy : policies) {
                policy.removeFeaturesOfType(type);
            }
        }
    }

    /**
     * Left unchanged while the device is locked out, locked by the lock-to flag, or holds a
     * password other than "-1". An absent or empty feature turns single-app mode off and clears
     * the stored app. Otherwise the JSON "Identifier" is applied and stored; a JSON without it
     * throws JSONException, which is logged and changes nothing.
     */
    public void applySingleAppMode() {
        try {
            if (preferenceStore.isLockedOutDevice() || preferenceStore.isLockedToMobivisor()
                || !preferenceStore.getPelleTiaPassword().equals("-1")) {
                AppLogger.warn("PolicyManager", "setSingleAppMode is not available. Because device is locked.");
                return;
            }
            String json = findStringFeature("single_app_mode");
            if (json == null || json.isEmpty()) {
                try {
                    // The kiosk flag comes from the profile-filtered kiosk-mode feature, so the
                    // helper is told whether both modes are in play.
                    appManager.setSingleAppMode(null, false, isSamsungKioskModeSet());
                    preferenceStore.setSingleApp(null);
                } catch (NotSupportedException ex) {
                    AppLogger.warn("PolicyManager", "setSingleAppMode is not supported for this device");
                }
                return;
            }
            try {
                JSONObject conf = new JSONObject(json);
                String identifier = conf.getString("Identifier");
                try {
                    appManager.setSingleAppMode(identifier, false, isSamsungKioskModeSet());
                    // Stored only after the helper call returns; on NotSupportedException the
                    // stored app stays as it was.
                    preferenceStore.setSingleApp(identifier);
                } catch (NotSupportedException ex) {
                    AppLogger.warn("PolicyManager", "setSingleAppMode is not supported for this device");
                }
            } catch (JSONException exc) {
                AppLogger.error("PolicyManager", "Invalid JSON in setSingleAppMode");
            }
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    /**
     * True when the wifi feature is exactly 0 or wifi configuration is not allowed; wifi=1 with
     * allow_config_wifi false still gives true. Both lookups are profile-filtered.
     */
    public boolean isWifiDisabled() {
        Integer value = findIntegerFeature("wifi");
        boolean wifiConfigPolicy = getBooleanPolicy("allow_config_wifi", true);
        boolean wifiRequired = value != null && value == 0;
        return wifiRequired || !wifiConfigPolicy;
    }

    /**
     * Only the value 0 counts as disabled; a missing feature or any other number gives false.
     */
    public boolean isBluetoothDisabled() {
        Integer value = findIntegerFeature("bluetooth");
        return value != null && value == 0;
    }

    /**
     * Same rule as isWifiDisabled: mobile_network equal to 0, or mobile_network_new false, gives
     * true.
     */
    public boolean isMobileNetworkDisabled() {
        Integer mobileState = findIntegerFeature("mobile_network");
        boolean mobileConfigPolicy = getBooleanPolicy("mobile_network_new", true);
        boolean disabledByFeature = mobileState != null && mobileState == 0;
        return disabledByFeature || !mobileConfigPolicy;
    }

    /**
     * An empty string counts as off, the same test applySingleAppMode uses before applying.
     */
    public boolean isSingleAppMode() {
        String json = findStringFeature("single_app_mode");
        return (json != null && !json.isEmpty());
    }

    /**
     * Disabled when a policy sets nfc_state to false or forbids NFC state changes; a missing
     * nfc_state alone does not disable.
     */
    public boolean isNfcDisabled() {
        Boolean nfcPolicy = findBooleanFeature("nfc_state");
        boolean nfcConfigPolicy = getBooleanPolicy("allow_nfc_state_change", true);
        boolean disabledByPolicy = nfcPolicy != null && !nfcPolicy;
        return disabledByPolicy || !nfcConfigPolicy;
    }

    /**
     * Order matters: the optional reload replaces memory first, the location is fetched only when
     * none is known, and pendingApply is cleared before the passes so a request raised during them
     * stays set for the next refreshLocation. The class-level lock serializes apply passes across
     * instances.
     */
    public void applyPolicies(boolean reload) {
        if (reload) {
            reloadPolicies();
        }
        if (lastLocation == null) {
            applyLocationFallback();
        }
        logPolicies();
        pendingApply = false;
        synchronized (PolicyManager.class) {
            // A company-owned work profile gets two passes: first the parent side (childProfile
            // false, PARENT), then the child side (true, CHILD), so the profile-filtered lookups
            // see different policies in each.
            if (Util.isCompanyOwnedWorkProfile(context)) {
                Log.d("PolicyManager", "applyPolicies: PARENT");
                childProfile = false;
                instanceType = Util.InstanceType.PARENT;
                applyDeviceRestrictions();
                Log.d("PolicyManager", "applyPolicies: CHILD");
                childProfile = true;
                instanceType = Util.InstanceType.CHILD;
                applyDeviceRestrictions();
            } else {
                // A single pass otherwise; which policy side it reads depends on the stored
                // parent-device-owner flag, while the target stays CHILD.
                childProfile = preferenceStore.isParentDeviceOwner();
                instanceType = Util.InstanceType.CHILD;
                applyDeviceRestrictions();
            }
            Log.d("PolicyManager", "applyPolicies: MERGED");
            // Runs once after the passes with instanceType left from the last one (CHILD in every
            // branch), and its values are merged across both sides by andBooleanFeature.
            applyPersonalSettings();
        }
    }

    /**
     * Applies from memory without reloading, then persists, so the disk copy matches what was just
     * applied.
     */
    private void refreshPolicies() {
        applyPolicies(false);
        savePoliciesToDisk();
    }

    /**
     * Each of the three steps ANDs every matching policy from both sides, so any one policy
     * setting false wins over the others.
     */
    public void applyPersonalSettings() {
        applySmsSendReceive();
        applyCrossProfileCopyPaste();
        applyMicrophone();
    }

    /**
     * Memory is replaced by the stored items; features failing their type check are removed from
     * them first and the changed items written back. All of it happens under policyLock, so
     * lookups never see the set half-filled.
     */
    private void reloadPolicies() {
        synchronized (policyLock) {
            List<Policy> storedPolicies = policyStore.getAllQueuedItems();
            policies.clear();
            removeInvalidFeatures(storedPolicies);
            policies.addAll(storedPolicies);
        }
    }

    /**
     * Features are removed through the iterator of the policy's own feature collection, and the
     * store is updated only when the count changed: 5 features with one failing typeCheck leaves 4
     * and triggers updateItem, while 5 passing leaves the store alone.
     */
    private void removeInvalidFeatures(List<Policy> policyList) {
        for (Policy policy : policyList) {
            int numFeatures = policy.getFeatures().size();
            Iterator<Feature> iterFeat = policy.getFeatures().iterator();
            while (iterFeat.hasNext()) {
                Feature feature = iterFeat.next();
                boolean featureTypeChecked = feature.typeCheck();
                if (!featureTypeChecked) {
                    iterFeat.remove();
                }
            }
            if (numFeatures != policy.getFeatures().size()) {
                policyStore.updateItem(policy);
            }
        }
    }

    /**
     * The null-safe compare lets a null groupId match policies with no group. Only "profile"-typed
     * policies are removed, so "always" or "default" policies of the same group remain.
     */
    private void removeGroupPolicies(String groupId) {
        synchronized (policyLock) {
            Iterator<Policy> policyIter = policies.iterator();
            while (policyIter.hasNext()) {
                Policy policy = policyIter.next();
                boolean idsEqual =
                    policy.getGroupId() != null ? policy.getGroupId().equals(groupId) : groupId == null;
                if (idsEqual
                    && policy.getType().equals("profile")) {
                    policyIter.remove();
                }
            }
        }
    }

    /**
     * May set lastLocation to null when nothing is known, and then criteria checks receive null.
     */
    public void applyLocationFallback() {
        lastLocation = deviceStateChecker.getLastKnownLocation();
    }

    /**
     * Updates the shared location, but re-applies only when pendingApply is set; otherwise the new
     * location takes effect at the next apply.
     */
    public void refreshLocation() {
        lastLocation = deviceStateChecker.getLastKnownLocation();
        if (pendingApply) {
            applyPolicies(false);
        }
    }

    /**
     * Snapshot of every policy containing the feature, with no profile or criteria filtering;
     * callers filter as they need. The new list can be iterated after the lock is released without
     * seeing later changes to the set.
     */
    public static List<Policy> getPoliciesWithFeature(String featureName) {
        List<Policy> matchedList = new ArrayList<>();
        synchronized (policyLock) {
            for (Policy policy : policies) {
                if (policy.hasFeature(featureName)) {
                    matchedList.add(policy);
                }
            }
        }
        return matchedList;
    }

    /**
     * Reads the persisted queue, not the in-memory set, so it reflects the last save; each call
     * loads all stored items. Match rules are the same as the profile-filtered lookups.
     */
    public Policy findPolicyWithFeature(String featureName) {
        synchronized (policyLock) {
            List<Policy> queuedPolicies = policyStore.getAllQueuedItems();
            for (Policy policy : queuedPolicies) {
                boolean sameProfile = policy.isToSecondaryProfile() == childProfile;
                if (sameProfile
                    && policy.hasFeature(featureName)
                    && policy.isCriteriaMatchedFor(wifiConfigManager, Calendar.getInstance(), lastLocation)) {
                    return policy;
                }
            }
        }
        return null;
    }

    /**
     * Three tiers: the first block runs on every pass, the second only when the device is not a
     * company-owned work profile or this pass targets the managed side, the third only on the
     * CHILD pass. Each step catches its own errors except applyLogIndoorPeriod and
     * applyTextMessageTimeout, whose exceptions leave the pass early.
     */
    public void applyDeviceRestrictions() {
        // Sets the status-bar state to true first; applySettingsChanges at the end calls the same
        // helper with the policy value, so the policy value is what remains after the pass.
        applySettingChangesAllowed();
        applyCamera();
        applyMaxFailedPasswords();
        applyConfigWifi();
        applyOutgoingCalls();
        applyOutgoingBeam();
        applyBluetoothDataSharing();
        applyUsb();
        applyUsbDebugging();
        applyFirmwareRecovery();
        applyAppsOutsidePlayStore();
        applyAutomaticTime();
        applyTimeZone();
        applyModifyAccounts();
        applyScreenCapture();
        applyDefaultPermissionPolicy();
        applyKeyguardFeatures();
        applyPermissionGrantStates();
        applyAdminRemovable();
        applyNfcStateChange();
        applyNfc();
        applyMinWifiSecurity();
        applySecureVpn();
        applyTethering();
        applyDataRoaming();
        applyRoamingSync();
        applyRoamingVoiceCalls();
        applySetMockLocation();
        applyDeveloperMode();
        applyDataSaving();
        applyDateTimeChanges();
        applyExchangeConfiguration();
        applyMultipleExchange();
        applyAndroidUpdates();
        applyNotificationBlock();
        applySBeam();
        applyWifiDirect();
        applySuspendList();
        applyWallpaperChange();
        applyGoogleBackup();
        applyMobileNetworkNew();
        applyMobileNetworkConfig();
        applyBluetoothCall();
        applyPowerSavingMode();
        applyExternalStorage();
        applyAirplaneMode();
        applyFactoryReset();
        applyInstallationMode();
        applyProxyConfiguration();
        applyUninstallationMode();
        applyCrashReport();
        applyGooglePlay();
        applyInstallBlacklist();
        applyBluetoothConfig();
        applyDisallowSharingWifi();
        boolean notCompanyOwned = !Util.isCompanyOwnedWorkProfile(context);
        Util.InstanceType currentType = instanceType;
        Util.InstanceType childType = Util.InstanceType.CHILD;
        // true when this pass targets the profile selected by the managed-profile setting
        boolean targetsManagedInstance = currentType == childType ^ Util.isPersonalProfileManaged(context);
        // Worked cases for the XOR: a CHILD pass with the personal profile not managed gives true
        // ^ false = true, a CHILD pass with it managed gives false, and a PARENT pass with it
        // managed gives true. Devices that are not company-owned work profiles run this block on
        // every pass.
        if (notCompanyOwned || targetsManagedInstance) {
            applyIncomingCallBlacklist();
            applyOutgoingCallBlacklist();
            applyIncomingCallWhitelist();
            applyOutgoingCallWhitelist();
            applyIncomingSms();
            applyOutgoingSms();
            applyIncomingMms();
            applyOutgoingMms();
            applyWifiSsidWhitelist();
            applyWifiSsidBlacklist();
            applyEmailAccountAddition();
            applyForceStopBlacklist();
            applyClearDataBlacklist();
            applyRunningBlacklist();
            applyFirewallRules();
            applyForceVpnTimeout();
            applyForceVpn();
            applyBatteryOptimizationWhitelist();
            applyLastAppUsagePeriod();
            applyLogWhenCpuOver();
            applyLogWhenRamOver();
            applyLogWhenStorageOver();
            applyContactsToSim();
        }
        // The block below runs only on a CHILD pass, so on a two-pass device these settings use
        // the child-side policies.
        if (instanceType == childType) {
            applyAlwaysRunningService();
            applyStorageEncryption();
            applyForceLogin();
            applyWifiConfigurations();
            applyLogSmsContent();
            applyUpdateSettingsPeriod();
            applyTextMessageTimeout();
            applyLogSendDoze();
            applyWarnNetworkLocationOff();
            applyLogIndoorPeriod();
            applyOfflineWarningTime();
            applyAppUsageDurationPeriod();
            applyAppUsageMaxCount();
            applyLogCheckPeriod();
            applyLogRotateCount();
            applyLogRotateSize();
            applyLogFileSendPeriod();
            applyCheckPeriod();
            applyNotLoggedInPeriod();
            applyLogHistory();
            applyLogSearch();
            applyLogHistoryPeriod();
            applyLogSearchPeriod();
            applyLogCall();
            applyLogSms();
            applyGpsPeriod();
            applyNetworkLogPeriod();
            applyWifi();
            applyBluetooth();
            applyGps();
            applyDebugLogLevel();
            applyDeviceFiles();
            applyWallpaper();
            applyAppNetworkLogList();
            applyEnabledSystemApps();
            applySoundLevel();
            applySoundLevelMin();
            applyScreenBrightness();
            applyScreenBrightnessMin();
            applyAutoSync();
            applySystemAppsActivation();
            applyMobileNetwork();
            sendSetPolicyBroadcast();
            applyForcePermissions();
            applyApnList();
            applyPrinting();
            applySecureVpnConfiguration();
            applyRotation();
            applyMeteredDataBlacklist();
            applyMeteredDataWhitelist();
            applyContactsSearch();
            applyAdjustVolume();
            applyAllowAppControl();
            applyCredentialCertificates();
            // Certificate, update-policy and lock-timeout steps need profile-owner or device-owner
            // rights and are skipped otherwise.
            if (Util.isProfileOwner(context) || Util.isDeviceOwner(context)) {
                applySystemUpdatePolicy();
                applyCertificates();
                applyScepCertificate();
                applyScreenLockTimeout();
            }
            if (deviceStateChecker.isDeviceAdminActive() || Util.isProfileOwner(context)) {
                applyScreenLockConstantTimeout();
                applyPasswordPolicy();
                // Only a profile owner that is not device owner, on API N or later, gets the
                // parent-profile password step.
                if (Util.isProfileOwner(context) && !Util.isDeviceOwner(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    applyParentProfilePasswordPolicy();
                }
            }
            // Violations, kiosk and single-app steps are skipped on company-owned work profiles.
            if (!Util.isCompanyOwnedWorkProfile(context)) {
                applyViolations();
                applyKioskCheckPeriod();
                applyKioskMode();
                applySingleAppMode();
            }
            // Runs after applyPasswordPolicy, applyParentProfilePasswordPolicy and
            // applyViolations, which write compliance values through putComplianceValue, so it
            // reads them from this pass.
            applyComplianceState();
        }
        // Runs last on every pass and overrides the forced true set by applySettingChangesAllowed
        // at the start.
        applySettingsChanges();
    }

    // Feature-based policy implementations
    private void applyLogFileSendPeriod() {
        // The new value, null included, is always stored; rescheduling happens only when a value
        // is set, it differs from the old one, the API is M or later and doze sending is on.
        // Stored 30 with a policy of 60 reschedules; a null policy stores null without
        // rescheduling. applyLogSendDoze runs earlier in the same pass, so the doze flag read here
        // is already current.
        try {
            Integer timeoutValue = findIntegerFeature("log_file_send_period");
            int logSendPeriod = preferenceStore.getLogFileSendPeriod();
            preferenceStore.setLogFileSendPeriod(timeoutValue);
            if (timeoutValue != null && logSendPeriod != timeoutValue) {
                boolean scheduleRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && preferenceStore.isLogSendDozeMode();
                if (scheduleRequired) {
                    AppLogger.debug("PolicyManager", "restartDeviceLogsChecker");
                    Util.scheduleDeviceLogSend(context);
                }
            }
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyLogHistory() {
        // Only the off-to-on transition stamps the current time as the last history log date;
        // turning it off keeps the old date.
        try {
            boolean prevValue = preferenceStore.isLogBrowserHistory();
            boolean nextValue = getBooleanPolicy("log_history", false);
            if (!prevValue && nextValue) {
                preferenceStore.setLastHistoryLogDate(new Date().getTime());
            }
            preferenceStore.setLogBrowserHistory(nextValue);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyLogSendDoze() {
        // Rescheduling happens only on the off-to-on transition on API M or later; the flag read
        // here is the one stored before this call writes the new value.
        try {
            boolean dozeEnabled = getBooleanPolicy("log_send_doze", false);
            boolean restartLogSender = !preferenceStore.isLogSendDozeMode() && dozeEnabled
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            preferenceStore.setLogSendDozeMode(dozeEnabled);
            if (restartLogSender) {
                Util.scheduleDeviceLogSend(context);
            }
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyLogWhenCpuOver() {
        // A missing feature passes null to the preference setter, and what it stores for null is
        // up to that setter.
        try {
            Integer threshold = findIntegerFeature("log_when_cpu_over");
            preferenceStore.setCpuThreshold(threshold);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyLogWhenRamOver() {
        // Same pattern as the CPU threshold: the first qualifying policy's value, or null when
        // none qualifies.
        try {
            Integer threshold = findIntegerFeature("log_when_ram_over");
            preferenceStore.setRamThreshold(threshold);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyLogWhenStorageOver() {
        // The value from the log_when_storage_over feature goes to the data threshold setter; null
        // when none qualifies.
        try {
            Integer threshold = findIntegerFeature("log_when_storage_over");
            preferenceStore.setDataThreshold(threshold);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyLogCheckPeriod() {
        // Stored without validation; a policy value of 0 or a negative number is passed through as
        // given.
        try {
            Integer threshold = findIntegerFeature("log_check_period");
            preferenceStore.setLogCheckPeriod(threshold);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyLogHistoryPeriod() {
        // The log_history_period value is stored as the history check period.
        try {
            Integer threshold = findIntegerFeature("log_history_period");
            preferenceStore.setHistoryCheckPeriod(threshold);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyLogCall() {
        // Default false, so call logging is off unless a qualifying policy enables it.
        try {
            boolean nextValue = getBooleanPolicy("log_call", false);
            preferenceStore.setLogCall(nextValue);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyLogSms() {
        // Default false, like applyLogCall.
        try {
            boolean nextValue = getBooleanPolicy("log_sms", false);
            preferenceStore.setLogSms(nextValue);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyLogSmsContent() {
        // Default false, and independent of log_sms: this flag is stored whatever log_sms is.
        try {
            boolean nextValue = getBooleanPolicy("log_sms_content", false);
            preferenceStore.setLogSmsContent(nextValue);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyLogSearch() {
        // Mirrors applyLogHistory: only the off-to-on transition stamps the current time as the
        // last search log date.
        try {
            boolean prevValue = preferenceStore.isLogBrowserSearch();
            boolean nextValue = getBooleanPolicy("log_search", false);
            if (!prevValue && nextValue) {
                preferenceStore.setLastSearchesLogDate(new Date().getTime());
            }
            preferenceStore.setLogBrowserSearch(nextValue);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyLogSearchPeriod() {
        // The log_search_period value is stored as the searches check period.
        try {
            Integer threshold = findIntegerFeature("log_search_period");
            preferenceStore.setSearchesCheckPeriod(threshold);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyLogIndoorPeriod() {
        // Unlike the other period setters, a missing feature becomes 0, and the store is written
        // only when the value differs. There is no try here, so an exception ends the rest of the
        // pass.
        Integer indoorPeriod = findIntegerFeature("log_indoor_period");
        if (indoorPeriod == null) {
            indoorPeriod = 0;
        }
        int currentPeriod = preferenceStore.getLogIndoorPeriod();
        if (indoorPeriod != currentPeriod) {
            preferenceStore.setLogIndoorPeriod(indoorPeriod);
        }
    }

    private void applyAutomaticTime() {
        // Without any qualifying policy the device setting is left as it is instead of being
        // forced to the default true.
        if (!hasPolicyFeature("automatic_time")) {
            return;
        }
        boolean autoTime = getBooleanPolicy("automatic_time", true);
        try {
            restrictionsManager.setAutomaticTime(autoTime, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setAutomaticTime is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyTimeZone() {
        // A missing feature passes null to the helper.
        try {
            String timeZoneValue = findStringFeature("time_zone");
            restrictionsManager.setDefaultLauncher(timeZoneValue, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setTimeZone is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyNetworkLogPeriod() {
        try {
            Integer threshold = findIntegerFeature("network_log_period");
            preferenceStore.setNetworkLogPeriod(threshold);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyAppNetworkLogList() {
        // The stub is created on the first pass that reaches here and reused afterwards.
        if (networkLogs == null) {
            networkLogs = DeviceManagerFactory.getInstance().createNotSupportedStub(context);
        }
        try {
            Integer logPeriod = findIntegerFeature("app_network_data_log_period");
            // The list comes from the first qualifying policy only and may be null; the period may
            // be null as well.
            networkLogs.enforce(findListFeature("app_network_data_log_list"), logPeriod);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "handleAppNetworkLogList is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected exception in handleAppNetworkLogList: " + e.getMessage());
        }
    }

    private void applyAppUsageDurationPeriod() {
        // The period is stored as given, null when no policy qualifies.
        try {
            Integer threshold = findIntegerFeature("app_usage_duration_period");
            preferenceStore.setAppUsageDurationLogPeriod(threshold);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyAppUsageMaxCount() {
        // The max app count is stored as given, null when no policy qualifies.
        try {
            Integer threshold = findIntegerFeature("app_usage_duration_max_app_count");
            preferenceStore.setAppUsageDurationMaxAppCount(threshold);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyLastAppUsagePeriod() {
        // Runs in the managed-side block, not only on CHILD passes, unlike the other app-usage
        // settings.
        try {
            Integer lastAppUsagePeriod = findIntegerFeature("last_app_usage_period");
            preferenceStore.setLastAppUsageLogPeriod(lastAppUsagePeriod);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyLogRotateCount() {
        // The rotate count is stored as given, null when absent.
        try {
            Integer logRotateCount = findIntegerFeature("log_rotate_count");
            preferenceStore.setLogRotateNumber(logRotateCount);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyLogRotateSize() {
        // The rotate size is stored as given, null when absent.
        try {
            Integer logRotateSize = findIntegerFeature("log_rotate_size");
            preferenceStore.setLogRotateSize(logRotateSize);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyOfflineWarningTime() {
        // The offline warning time is stored as given, null when absent.
        try {
            Integer offlineWarningTime = findIntegerFeature("offline_warning_time");
            preferenceStore.setOfflineWarningTime(offlineWarningTime);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applySystemUpdatePolicy() {
        // Reached only for profile or device owners; a null policy string is passed through when
        // none qualifies.
        try {
            restrictionsManager.setSystemUpdatePolicy(findStringFeature("system_update_policy"), instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setSystemUpdatePolicy is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyKeyguardFeatures() {
        // A missing keyguard_features value passes null.
        try {
            restrictionsManager.setAppInstallBlocked(findStringFeature("keyguard_features"), instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setFingerprintUsage is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyExchangeConfiguration() {
        // A non-empty JSON goes to one helper call; a missing or empty feature takes the other
        // branch, passing the stored allowed apps with false. Invalid JSON is logged and neither
        // call is made.
        try {
            String config = findStringFeature("exchange_configuration");
            if (config != null && !config.isEmpty()) {
                try {
                    JSONObject exConf = new JSONObject(config);
                    restrictionsManager.applyWebFilter(exConf, instanceType);
                } catch (JSONException e) {
                    AppLogger.logException("PolicyManager", "setExchangeConfiguration: ", e);
                }
            } else {
                restrictionsManager.applyBrowserPolicy(preferenceStore.getAllowedApps(), false, instanceType);
            }
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setExchangeConfiguration is not supported");
        } catch (Exception e) {
            AppLogger.logException("PolicyManager", "Unexpected error at setExchangeConfiguration: ", e);
        }
    }

    private void removeManuallyDeletedOrPendingExchangeConfigs() {
        // Its outcome does not stop the caller: unsupported devices log a warning and other errors
        // are logged.
        try {
            restrictionsManager.removeManuallyDeletedOrPendingExchangeConfigs();
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "removeManuallyDeletedOrPendingExchangeConfigs is not supported");
        } catch (Exception e) {
            AppLogger.logException("PolicyManager", "Unexpected error at removeManuallyDeletedOrPendingExchangeConfigs: ", e);
        }
    }

    private void applyExchangeCleanup() {
        // Called from setAllPolicies before the refresh, so the cleanup runs ahead of the new
        // apply pass.
        removeManuallyDeletedOrPendingExchangeConfigs();
    }

    private void applyAllowAppControl() {
        // Default true when no qualifying policy sets allow_app_control.
        try {
            boolean isAllow = getBooleanPolicy("allow_app_control", true);
            restrictionsManager.setSafeBootDisabled(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setAllowAppControl is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error in setAllowAppControl: " + e.getMessage());
        }
    }

    private void applyMobileNetworkNew() {
        // Default true; isMobileNetworkDisabled reads the same feature.
        try {
            boolean isAllow = getBooleanPolicy("mobile_network_new", true);
            restrictionsManager.setWifiState(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setAllowMobileNetworkNew is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyMobileNetworkConfig() {
        // Default true when no qualifying policy sets mobile_network_config.
        try {
            boolean isAllow = getBooleanPolicy("mobile_network_config", true);
            restrictionsManager.setAllowMobileNetworkConfig(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowMobileNetworkConfig is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyNfcStateChange() {
        // Default true; isNfcDisabled reads the same feature.
        try {
            boolean allowNfcStateChange = getBooleanPolicy("allow_nfc_state_change", true);
            restrictionsManager.setNfcDisabled(allowNfcStateChange, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setAllowNfcStateChange is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyBluetoothConfig() {
        // Default true when no qualifying policy sets allow_bluetooth_config.
        try {
            boolean allowBluetoothConfig = getBooleanPolicy("allow_bluetooth_config", true);
            restrictionsManager.setHomeButtonDisabled(allowBluetoothConfig, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setAllowBluetoothConfig is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyBluetoothCall() {
        // Default true. There is no separate NotSupportedException branch, so an unsupported
        // device is logged as an unexpected error.
        try {
            boolean isAllow = getBooleanPolicy("bluetooth_call", true);
            restrictionsManager.setAllowBluetoothCall(isAllow, instanceType);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyBluetooth() {
        // Runs on CHILD passes only; null is passed when no policy sets bluetooth.
        try {
            Integer bluetoothState = findIntegerFeature("bluetooth");
            restrictionsManager.setBluetoothState(bluetoothState);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyConfigWifi() {
        // Default true; isWifiDisabled reads the same feature.
        try {
            boolean allowConfigWifi = getBooleanPolicy("allow_config_wifi", true);
            restrictionsManager.setAllowConfigWifi(allowConfigWifi, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setAllowConfigWifi is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyCredentialCertificates() {
        // Default true; runs on CHILD passes only.
        try {
            boolean allowConfigCredentialCertificates = getBooleanPolicy("allow_config_credential_certificates", true);
            restrictionsManager.setVolumeButtonsDisabled(allowConfigCredentialCertificates, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setAllowConfigCredentialCertificates is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error in setAllowConfigCredentialCertificates: " + e.getMessage());
        }
    }

    private void applyAndroidUpdates() {
        // Default true when no qualifying policy sets allow_android_updates.
        try {
            boolean androidUpdatesAllowed = getBooleanPolicy("allow_android_updates", true);
            restrictionsManager.setAndroidUpdatesAllowed(androidUpdatesAllowed, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowOnlySecureVpnConnections is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyWifiSsidBlacklist() {
        // Lists from all qualifying policies of this side are merged, so an SSID blacklisted by
        // any of them is included; an empty list is passed when none qualifies.
        try {
            List<String> list = collectStringList("wifi_ssid_blacklist");
            wifiManager.setWifiBlackList(list);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "handleWifiSsidBlacklists is not supported");
        } catch (Exception e) {
            AppLogger.logException("PolicyManager", "Unexpected error at handleWifiSsidBlacklists: ", e);
        }
    }

    private void applyWifiSsidWhitelist() {
        // Merged the same way as the blacklist, empty when no policy qualifies.
        try {
            List<String> list = collectStringList("wifi_ssid_whitelist");
            wifiManager.setWifiWhiteList(list);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "handleWifiSsidWhitelists is not supported");
        } catch (Exception e) {
            AppLogger.logException("PolicyManager", "Unexpected error at handleWifiSsidWhitelists: ", e);
        }
    }

    private void applyWifiConfigurations() {
        // A new configurator is built on each pass. A non-empty merged list is added; an empty one
        // is passed to setConfigurations as an empty list instead.
        try {
            WifiConfigurator configurator = DeviceManagerFactory.getInstance().createWifiConfigurator(context);
            List<String> list = collectStringList("wifi_configurations_list");
            if (!list.isEmpty()) {
                configurator.addConfigurations(list);
            } else {
                configurator.setConfigurations(new ArrayList<>());
            }
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyPermissionGrantStates() {
        // First qualifying policy only, possibly null.
        try {
            List<String> list = findListFeature("permission_grant_states");
            restrictionsManager.setPermissionGrantStates(list, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyNotificationBlock() {
        // The list may be null when no policy qualifies, and is passed on as is.
        try {
            List<String> notifBlacklist = findListFeature("app_notification_block_blacklist");
            appManager.setNotificationBlockedApps(notifBlacklist, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applySoundLevel() {
        // Applied only when set; removing the feature later does not reset the volume.
        try {
            Integer volumeValue = findIntegerFeature("sound_level");
            if (volumeValue != null) {
                restrictionsManager.setStreamVolume(context, volumeValue, true);
            }
        } catch (Exception e) {
            AppLogger.logException("PolicyManager", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void applyScreenBrightness() {
        // Skipped without the write-settings permission, and not reset when the feature is
        // removed. The last flag is true here and false for the minimum variant.
        try {
            Integer brightnessValue = findIntegerFeature("screen_brightness");
            if (brightnessValue != null && systemChecker.checkWriteSettings()) {
                restrictionsManager.setBrightness(context, brightnessValue, true, true);
            }
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyCheckPeriod() {
        // The stored period changes only when the derived value differs, and then the availability
        // checker is reset. A feature value of 10 gives 600000, a missing one 300000; int
        // arithmetic wraps for values above 35791.
        try {
            Integer checkPeriod = findIntegerFeature("check_period");
            int newCheckPeriod = checkPeriod == null ? 300000 : checkPeriod * 60000;
            int currentCheckPeriod = preferenceStore.getCheckPeriod();
            if (newCheckPeriod != currentCheckPeriod) {
                preferenceStore.setCheckPeriod(newCheckPeriod);
                Util.resetAvailabilityChecker(context);
            }
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyGps() {
        // null is passed when no policy sets gps.
        try {
            Integer gpsState = findIntegerFeature("gps");
            restrictionsManager.setExtraState(gpsState);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowGps is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyGpsPeriod() {
        // The value is stored as given, null when no policy qualifies.
        try {
            Integer gpsPeriod = findIntegerFeature("gps_period");
            preferenceStore.setPeriodicLocationPeriod(gpsPeriod);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyMobileNetwork() {
        // No NotSupportedException branch; null is passed when no policy sets mobile_network.
        try {
            Integer mobileNetwork = findIntegerFeature("mobile_network");
            restrictionsManager.setMobileDataState(mobileNetwork);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyWifi() {
        // The wifi value is passed as given, null when absent; isWifiDisabled treats 0 as
        // disabled.
        try {
            Integer wifi = findIntegerFeature("wifi");
            restrictionsManager.setWifi(wifi);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applySetMockLocation() {
        // Default true when no qualifying policy sets allow_set_mock_location.
        try {
            boolean allowSetMockLocation = getBooleanPolicy("allow_set_mock_location", true);
            restrictionsManager.setMockLocationDisabled(allowSetMockLocation, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowSetMockLocation is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyEmailAccountAddition() {
        // Default true. Runs in the managed-side block and goes through the email manager, not
        // restrictionsManager.
        try {
            boolean disableAccountAdding = getBooleanPolicy("allow_email_account_addition", true);
            restrictionsBridge.allowAccountAddition(disableAccountAdding);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setAllowPackageInstallationMode is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyCertificates() {
        // Owner-only; the first qualifying policy's list is passed, possibly null.
        try {
            List<String> certificateList = findListFeature("deviceCertificates");
            restrictionsManager.addBlockedUrls(certificateList, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "addNewCertificate is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyScepCertificate() {
        // Owner-only; null is passed when no SCEP configuration qualifies.
        try {
            String scepConfig = findStringFeature("scepConfiguration");
            restrictionsManager.setDeviceOwnerName(scepConfig, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "addNewCertificate is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyRoamingSync() {
        // Default true when no qualifying policy sets allow_roaming_sync.
        try {
            boolean isAllow = getBooleanPolicy("allow_roaming_sync", true);
            restrictionsManager.setDataRoamingDisabled(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowRoamingSync is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyDataRoaming() {
        // Default true when no qualifying policy sets allow_data_roaming.
        try {
            boolean isAllow = getBooleanPolicy("allow_data_roaming", true);
            restrictionsManager.setAllowDataRoaming(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowDataRoaming is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyTethering() {
        // Default true when no qualifying policy sets allow_tethering.
        try {
            boolean isAllow = getBooleanPolicy("allow_tethering", true);
            restrictionsManager.setTethering(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowTethering is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyContactsSearch() {
        // Default false here, unlike most allow flags. A SecurityException from the helper is
        // logged separately as a security error.
        try {
            boolean isAllow = getBooleanPolicy("allow_wp_contacts_migrating_primary", false);
            restrictionsManager.setOverrideApnsDisabled(isAllow, instanceType);
        } catch (SecurityException e) {
            AppLogger.logSecurityError("PolicyManager", "SecurityException at setCrossProfileContactsSearchDisabled: " + e.getMessage());
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setAllowWorkProfileContactsMigratingToPrimaryProfile is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyScreenCapture() {
        // Default true when no qualifying policy sets allow_screen_capturing.
        try {
            boolean isAllow = getBooleanPolicy("allow_screen_capturing", true);
            restrictionsManager.setScreenCaptureDisabled(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowScreenCapture is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyCrashReport() {
        // Default true when no qualifying policy sets allow_crash_report.
        try {
            boolean isAllow = getBooleanPolicy("allow_crash_report", true);
            restrictionsManager.setScreenBrightnessLocked(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setCrashReport is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyCrossProfileCopyPaste() {
        // Merged across both profile sides: any matching policy with false makes it false.
        try {
            boolean isAllow = andBooleanFeature("allow_cross_profile_copy_paste", true);
            restrictionsManager.setAllowCrossProfileCopyPaste(isAllow, instanceType);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyBluetoothDataSharing() {
        // Default true; an unsupported device ends in the generic error log.
        try {
            boolean isAllow = getBooleanPolicy("bluetooth_data_sharing", true);
            restrictionsManager.setAllowBluetoothDataSharing(isAllow, instanceType);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyOutgoingBeam() {
        // Default true when no qualifying policy sets allow_outgoing_beam.
        try {
            boolean isAllow = getBooleanPolicy("allow_outgoing_beam", true);
            restrictionsManager.setLocationDisabled(isAllow, instanceType);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyPrinting() {
        // Default true; runs on CHILD passes only.
        try {
            boolean isAllow = getBooleanPolicy("allow_printing", true);
            restrictionsManager.setBluetoothDisabled(isAllow, instanceType);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyModifyAccounts() {
        // Default true when no qualifying policy sets modify_accounts.
        try {
            boolean isAllow = getBooleanPolicy("modify_accounts", true);
            restrictionsManager.setAccountsDisabled(isAllow, instanceType);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyWallpaperChange() {
        // Default true when no qualifying policy sets allow_wallpaper_change.
        try {
            boolean isAllow = getBooleanPolicy("allow_wallpaper_change", true);
            restrictionsManager.setWallpaperChangeDisabled(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowWallpaperChange is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyWallpaper() {
        // Acts only when a non-empty JSON is set and the wallpaper permission is held; removing
        // the feature leaves the current wallpaper. The JSON must carry "_id", "Name", "Image" and
        // "Where", or getString throws and the error is logged.
        try {
            String wallpaperConf = findStringFeature("wallpaper_selection");
            if (wallpaperConf != null && !wallpaperConf.isEmpty()) {
                try {
                    if (systemChecker.hasWallpaperPermission()) {
                        JSONObject wallpaperJson = new JSONObject(wallpaperConf);
                        new WallpaperSetTask()
                            .execute(context, preferenceStore, systemChecker, wallpaperJson.getString("_id"),
                                wallpaperJson.getString("Name"), wallpaperJson.getString("Image"),
                                wallpaperJson.getString("Where"));
                    }
                } catch (JSONException e) {
                    AppLogger.logException("PolicyManager", "setWallpaperError: ", e);
                }
            }
        } catch (Exception e) {
            AppLogger.logException("PolicyManager", "Unexpected error : Set wallpaper Error", e);
        }
    }

    private void applyDeviceFiles() {
        // Skipped while a DeviceFilesTask is still running or without storage permission, so
        // passes do not start overlapping tasks. A null list makes new JSONArray throw, and that
        // is logged.
        try {
            if (systemChecker.hasStoragePermission() && !DeviceFilesTask.running) {
                List<String> list = findListFeature("deviceFiles");
                JSONArray filesArray = new JSONArray(list);
                new DeviceFilesTask().execute(context, preferenceStore, filesArray);
            }
        } catch (Exception e) {
            AppLogger.logException("PolicyManager", "Unexpected error : Set device files Error", e);
        }
    }

    private void applyGoogleBackup() {
        // Default true when no qualifying policy sets allow_google_backup.
        try {
            boolean isAllow = getBooleanPolicy("allow_google_backup", true);
            restrictionsManager.setGoogleBackup(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setGoogleBackup is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyGooglePlay() {
        // Default true; this flag goes through appManager, not restrictionsManager.
        try {
            boolean isAllow = getBooleanPolicy("allow_google_play", true);
            appManager.setAllowGooglePlay(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowGooglePlay is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applySmsSendReceive() {
        // Merged across both profile sides with AND, starting from true.
        try {
            boolean isAllow = andBooleanFeature("sms_send_receive", true);
            restrictionsManager.setCallsDisabled(isAllow, instanceType);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyForceVpn() {
        // Force VPN is started only on the off-to-on transition, and only when the preference
        // write reports true; turning it off here only stores false.
        try {
            boolean forceVpn = getBooleanPolicy("force_vpn", false);
            boolean wasForced = preferenceStore.isForceVpn();
            if (preferenceStore.setForceVpn(forceVpn) && !wasForced && forceVpn) {
                wifiConfigManager.startForceVpn();
            }
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyForceVpnTimeout() {
        // A missing feature leaves the stored timeout alone; a changed value resets the VPN
        // timeout only if the write reports true.
        try {
            Integer newTimeout = findIntegerFeature("force_vpn_timeout_value");
            int currentTimeout = preferenceStore.getVpnTimeout();
            if (newTimeout != null && newTimeout != currentTimeout) {
                if (preferenceStore.setVpnTimeout(newTimeout)) {
                    wifiConfigManager.resetVpnTimeout();
                }
            }
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyWarnNetworkLocationOff() {
        // Default true when no qualifying policy sets warn_network_location_off.
        try {
            boolean isAllow = getBooleanPolicy("warn_network_location_off", true);
            preferenceStore.setWarnNetworkLocationOff(isAllow);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyRotation() {
        // Disabling needs the write-settings permission; without it the stored flag is not set.
        // Turning the policy off stores false without calling the helper.
        try {
            boolean disableRotation = getBooleanPolicy("disable_rotation", false);
            if (disableRotation) {
                if (systemChecker.checkWriteSettings()) {
                    restrictionsManager.disableAutoRotation(context);
                    preferenceStore.setDisableRotation(true);
                }
            } else {
                preferenceStore.setDisableRotation(false);
            }
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyUsbDebugging() {
        // Default true when no qualifying policy sets usb_debugging.
        try {
            boolean isAllow = getBooleanPolicy("usb_debugging", true);
            restrictionsManager.setUsbDebuggingEnabled(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowUsbDebuggingUsage is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyEnabledSystemApps() {
        // The first qualifying policy's list is passed, possibly null.
        try {
            List<String> list = findListFeature("enabled_system_apps");
            accountManager.setEnabledSystemApps(list);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applySystemAppsActivation() {
        // && binds tighter than ||, so a profile owner qualifies on any API level, while a device
        // owner needs Lollipop or later. Activation is requested only while the stored activated
        // flag is false.
        if (Util.isProfileOwner(context) || Util.isDeviceOwner(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (getBooleanPolicy("activate_system_apps", false) && !preferenceStore.isSystemAppsActivated()) {
                    restrictionsManager.activateSystemApps(instanceType);
                }
            } catch (NotSupportedException e) {
                AppLogger.warn("PolicyManager", "checkAndActivateSystemApps is not supported for this device");
            } catch (Exception e) {
                AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
            }
        }
    }

    private void applyMinWifiSecurity() {
        // Skipped when no policy sets it, so the previous minimum stays.
        try {
            String wifiSecurity = findStringFeature("min_wifi_security");
            if (wifiSecurity != null) {
                restrictionsManager.setMinWifiSecurityTo(wifiSecurity, instanceType);
            }
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setMinWifiSecurityTo is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyCamera() {
        // Default true; an unsupported device ends in the generic error log.
        try {
            boolean isAllow = getBooleanPolicy("camera", true);
            restrictionsManager.allowCamera(isAllow, instanceType);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyUsb() {
        // A new DeviceManagerHelper is built on each pass instead of using restrictionsManager.
        try {
            boolean isAllow = getBooleanPolicy("usb", true);
            DeviceManagerHelper helper = new DeviceManagerHelper(context);
            helper.applyPolicyState(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowUsbUsage is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applySecureVpn() {
        // Default false when no qualifying policy sets allow_only_secure_vpn.
        try {
            boolean allowOnlySecureVpnConnections = getBooleanPolicy("allow_only_secure_vpn", false);
            restrictionsManager.setWifiEnabled(allowOnlySecureVpnConnections, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowOnlySecureVpnConnections is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applySecureVpnConfiguration() {
        // Everything here depends on the VPN package being installed; otherwise the configured
        // flag is reset. With a configuration, the one-time setup runs when not yet configured and
        // this app is device or profile owner; the start broadcast carries the configuration.
        // Without one, a disconnect broadcast with a null extra is sent and the flag is reset, so
        // a later configuration sets the package up again.
        boolean vpnInstalled = appManager.isPackageInstalled("com.deskcenter.mobile.securevpn", null);
        if (vpnInstalled) {
            String vpnConfig = findStringFeature("inhouse_vpn_configuration");
            Intent vpnIntent;
            if (vpnConfig != null) {
                boolean ownerApp = Util.isDeviceOwner(context) || Util.isProfileOwner(context);
                if (!preferenceStore.isSecureVpnConfigured() && ownerApp) {
                    appManager.setupVpnPackage("com.deskcenter.mobile.securevpn");
                    preferenceStore.setSecureVpnConfigured(true);
                }
                vpnIntent = new Intent("org.strongswan.android.action.START_PROFILE");
            } else {
                vpnIntent = new Intent("org.strongswan.android.action.DISCONNECT");
                preferenceStore.setSecureVpnConfigured(false);
            }
            vpnIntent.putExtra("vpnConfig", vpnConfig);
            // Intent.FLAG_ACTIVITY_NEW_TASK is 0x10000000.
            vpnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            vpnIntent.setPackage("com.deskcenter.mobile.securevpn");
            // The broadcast is limited to the VPN package and to receivers holding the named
            // permission.
            context.sendBroadcast(vpnIntent, "com.lannomex.android.bormdm.app.SECURE_VPN");
        } else {
            Log.i("PolicyManager", "checkAndSendVpnConfigurations: vpn package not installed");
            preferenceStore.setSecureVpnConfigured(false);
        }
    }

    private void applyForcePermissions() {
        // Applied when nothing is stored yet or the policy differs from the stored value. The
        // value is stored only when the helper reports success, so a failed attempt is retried on
        // the next pass.
        try {
            boolean isForcePermissions = getBooleanPolicy("force_permissions", true);
            if (preferenceStore.getForcePermissions() == null
                || isForcePermissions != preferenceStore.getForcePermissions()) {
                if (appManager.setForcePermissions(isForcePermissions)) {
                    preferenceStore.setForcePermissions(isForcePermissions);
                }
            }
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "applyForcePermissions is not supported for this device");
        } catch (RuntimeException ex) {
            // runtime errors are ignored here
        } catch (Exception ex) {
            AppLogger.logException("PolicyManager", "applyForcePermissions: ", ex);
            Util.reportExceptionToAcra(ex, context);
        }
    }

    private void applyAirplaneMode() {
        // Default true when no qualifying policy sets airplane_mode.
        try {
            boolean isAllow = getBooleanPolicy("airplane_mode", true);
            restrictionsManager.setKeyguardDisabled(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowAirplaneMode is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyFactoryReset() {
        // Default true when no qualifying policy sets factory_reset.
        try {
            boolean isAllow = getBooleanPolicy("factory_reset", true);
            restrictionsManager.setAllowFactoryReset(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowFactoryReset is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyFirmwareRecovery() {
        // Default true when no qualifying policy sets firmware_recovery.
        try {
            boolean isAllow = getBooleanPolicy("firmware_recovery", true);
            restrictionsManager.setAllowFirmwareRecovery(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowFirmwareRecovery is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error at setAllowFirmwareRecovery: " + e.getMessage());
        }
    }

    private void applyDataSaving() {
        // The lookup sits outside the try, so an exception in it ends the rest of the pass; only
        // the helper call is guarded.
        boolean isAllow = getBooleanPolicy("allow_data_saving", true);
        try {
            boolean isSuccess = restrictionsManager.setDataSaving(isAllow, instanceType);
            AppLogger.debug("PolicyManager", "data saving success: " + isSuccess);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowDataSaving is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyOutgoingCalls() {
        // Default true when no qualifying policy sets allow_outgoing_calls.
        try {
            boolean isAllow = getBooleanPolicy("allow_outgoing_calls", true);
            restrictionsManager.setVpnDisabled(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setAllowOutgoingCalls is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyAppsOutsidePlayStore() {
        // Default true when no qualifying policy sets allow_apps_outside_play_store.
        try {
            boolean isAllow = getBooleanPolicy("allow_apps_outside_play_store", true);
            restrictionsManager.setAllowNonGooglePlayApps(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowNonGooglePlayApps is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyNfc() {
        // Applied only when a policy sets nfc_state, so the previous state stays when none does.
        try {
            Boolean nfc = findBooleanFeature("nfc_state");
            if (nfc != null) {
                restrictionsManager.setNfcAllowed(nfc, instanceType);
            }
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setAllowNfc is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyWifiDirect() {
        // Default true when no qualifying policy sets allow_wifi_direct.
        try {
            boolean isAllow = getBooleanPolicy("allow_wifi_direct", true);
            restrictionsManager.setWifiDirectAllowed(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowWifiDirect is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applySBeam() {
        // Default true when no qualifying policy sets allow_sbeam.
        try {
            boolean isAllow = getBooleanPolicy("allow_sbeam", true);
            restrictionsManager.setSBeamAllowed(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowSBeam is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyScreenBrightnessMin() {
        // Same gate as applyScreenBrightness, with the last flag false for the minimum.
        try {
            Integer brightnessValue = findIntegerFeature("screen_brightness_min");
            if (brightnessValue != null && systemChecker.checkWriteSettings()) {
                restrictionsManager.setBrightness(context, brightnessValue, true, false);
            }
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applySoundLevelMin() {
        // Applied only when set, so the previous minimum is not reset when the feature is removed.
        try {
            Integer volumeValue = findIntegerFeature("sound_level_min");
            if (volumeValue != null) {
                restrictionsManager.setStreamVolumeMin(context, volumeValue);
            }
        } catch (Exception e) {
            AppLogger.logException("PolicyManager", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void applyAdjustVolume() {
        // Default true when no qualifying policy sets allow_adjust_volume.
        try {
            boolean isAllow = getBooleanPolicy("allow_adjust_volume", true);
            restrictionsManager.setAllowVolume(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowVolume is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error in setAllowVolume: " + e.getMessage());
        }
    }

    private void applyProxyConfiguration() {
        // Same shape as applyExchangeConfiguration: non-empty JSON sets the proxy, and a missing
        // or empty feature calls setRecommendedProxy. Invalid JSON is logged and neither call is
        // made.
        try {
            String proxyConf = findStringFeature("proxy_configuration");
            if (proxyConf != null && !proxyConf.isEmpty()) {
                try {
                    JSONObject proxyJson = new JSONObject(proxyConf);
                    restrictionsManager.setProxy(proxyJson, instanceType);
                } catch (JSONException e) {
                    AppLogger.logException("PolicyManager", "setExchangeConfiguration: ", e);
                }
            } else {
                restrictionsManager.setRecommendedProxy(instanceType);
            }
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setRecommendedProxy is not supported");
        } catch (Exception e) {
            AppLogger.logException("PolicyManager", "Unexpected error at setExchangeConfiguration: ", e);
        }
    }

    private void applyDateTimeChanges() {
        // Default true when no qualifying policy sets date_time_changes.
        try {
            boolean isAllow = getBooleanPolicy("date_time_changes", true);
            restrictionsManager.setSettingsLocked(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowDateTimeChanges is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applySettingsChanges() {
        // Runs at the end of each pass and decides the final status-bar state.
        try {
            boolean isAllow = getBooleanPolicy("allow_settings_changes", true);
            restrictionsManager.setStatusBarExpandDisabled(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowSettingsChanges is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applySettingChangesAllowed() {
        // Forces true unconditionally at the start of each pass; see applySettingsChanges.
        try {
            restrictionsManager.setStatusBarExpandDisabled(true, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setSettingChangesTrueForMobivisor is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyDebugLogLevel() {
        // The level, null included, goes both to storage and to the live logger.
        try {
            Integer logLevelValue = findIntegerFeature("debug_log_level");
            preferenceStore.setDebugLogLevel(logLevelValue);
            AppLogger.setLogLevel(logLevelValue);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyUpdateSettingsPeriod() {
        // The value is stored as given, null when no policy qualifies.
        try {
            Integer updateSettingsPeriod = findIntegerFeature("update_settings_period");
            preferenceStore.setUpdateSettingsPeriod(updateSettingsPeriod);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyAlwaysRunningService() {
        // Enabled only when the policy allows it (default true) and the device is locked down;
        // either one false turns the service off.
        try {
            boolean isAllow = getBooleanPolicy("always_running_service", true) && Util.isLockedDown(context);
            Util.setAlwaysRunningService(context, isAllow);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyStorageEncryption() {
        try {
            // Default false, so encryption is required only when a qualifying policy asks for it.
            boolean requireEncryption = getBooleanPolicy("require_storage_encryption", false);
            restrictionsManager.setRequireStorageEncryption(requireEncryption, instanceType);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyMicrophone() {
        // Merged across both sides with AND from true, so a single false among matching policies
        // decides.
        try {
            boolean audioMute = andBooleanFeature("mic", true);
            restrictionsManager.setSilentMode(audioMute, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowMicrophone is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyExternalStorage() {
        // Default true when no qualifying policy sets sd_card.
        try {
            boolean isAllow = getBooleanPolicy("sd_card", true);
            restrictionsManager.setSdCardDisabled(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowExternalStorage is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyNotLoggedInPeriod() {
        // The value is stored as given, null when no policy qualifies.
        try {
            Integer notLoggedInPeriod = findIntegerFeature("not_logged_in_period");
            preferenceStore.setNotLoggedInPeriod(notLoggedInPeriod);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyRoamingVoiceCalls() {
        // Default true when no qualifying policy sets allow_roaming_voice_calls.
        try {
            boolean isAllow = getBooleanPolicy("allow_roaming_voice_calls", true);
            restrictionsManager.setRoamingVoiceCalls(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowRoamingVoiceCalls is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyDeveloperMode() {
        // The lookup is outside the try, like applyDataSaving.
        boolean isAllow = getBooleanPolicy("allow_developer_mode", true);
        try {
            boolean isSuccess = restrictionsManager.setDeveloperMode(isAllow, instanceType);
            AppLogger.debug("PolicyManager", "developer mode success: " + isSuccess);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowDeveloperMode is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyApnList() {
        // Merges APN entries from matching policies of both profile sides, with no
        // isToSecondaryProfile check, unlike collectStringList. An empty list is passed when none
        // qualifies.
        try {
            List<String> finalList = new ArrayList<>();
            List<Policy> list = getPoliciesWithFeature("apn");
            for (Policy policy : list) {
                if (policy.isCriteriaMatchedFor(wifiConfigManager, Calendar.getInstance(), getLastLocation())) {
                    List<String> itemList = policy.getListFeatureValue("apn");
                    if (itemList != null) {
                        finalList.addAll(itemList);
                    }
                }
            }
            try {
                if (apnSettings == null) {
                    apnSettings = DeviceManagerFactory.getInstance().createApnProvider(context);
                }
                apnSettings.applyApns(finalList);
            } catch (NotSupportedException e) {
                AppLogger.warn("PolicyManager", "applyApnList is not supported for this device");
            }
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyTextMessageTimeout() {
        // No try around the store: an exception here ends the rest of the pass.
        Integer newTimeout = findIntegerFeature("text_message_timeout");
        preferenceStore.setTextMessageDeleteTimeout(newTimeout);
        // The check broadcast goes out only when a timeout is set and the messaging app is
        // installed; receivers must hold the named permission.
        if (newTimeout != null && deviceStateChecker.isMessagingAppInstalled()) {
            try {
                Intent timeoutIntent = new Intent("bormdm.intent.action.PERIODIC_CHECK");
                context.sendBroadcast(
                    timeoutIntent,
                    "com.lannomex.android.bormdm.MESSAGE_RECEIVE");
            } catch (Exception e) {
                AppLogger.logException("PolicyManager", "setTextMessageTimeout: ", e);
                Util.reportExceptionToAcra(e, context);
            }
        }
    }

    private void applyMultipleExchange() {
        // A missing or empty list falls back to the stored multiple-exchange configuration;
        // otherwise the list becomes a JSONArray for the helper.
        try {
            List<String> disallowedApps = findListFeature("multiple_exchange_configuration");
            if (disallowedApps == null || disallowedApps.isEmpty()) {
                restrictionsManager.setAppsWhitelisted(preferenceStore.getMultipleExchangeConfig(), instanceType);
            } else {
                try {
                    JSONArray disallowedAppsArray = new JSONArray(disallowedApps);
                    restrictionsManager.setDisallowedApps(disallowedAppsArray, instanceType);
                } catch (Exception e) {
                    AppLogger.logException("PolicyManager", "setMultipleExchangeConfiguration: ", e);
                }
            }
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setMultipleExchangeConfiguration is not supported");
        } catch (Exception e) {
            AppLogger.logException("PolicyManager", "Unexpected error at setMultipleExchangeConfiguration: ", e);
        }
    }

    private void applyIncomingMms() {
        // The phone restriction manager is created by whichever method reaches it first.
        try {
            if (smsMmsControl == null) {
                smsMmsControl = DeviceManagerFactory.getInstance().createPhoneRestrictionManager(context);
            }
            // Default true when no qualifying policy sets allow_incoming_mms.
            boolean isAllow = getBooleanPolicy("allow_incoming_mms", true);
            smsMmsControl.allowIncomingMms(isAllow);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "handleAllowIncomingMms is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyOutgoingMms() {
        try {
            if (smsMmsControl == null) {
                smsMmsControl = DeviceManagerFactory.getInstance().createPhoneRestrictionManager(context);
            }
            // Default true when no qualifying policy sets allow_outgoing_mms.
            boolean isAllow = getBooleanPolicy("allow_outgoing_mms", true);
            smsMmsControl.allowOutgoingMms(isAllow);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "handleAllowOutgoingMms is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyIncomingSms() {
        try {
            if (smsMmsControl == null) {
                smsMmsControl = DeviceManagerFactory.getInstance().createPhoneRestrictionManager(context);
            }
            // Default true when no qualifying policy sets allow_incoming_sms.
            boolean isAllow = getBooleanPolicy("allow_incoming_sms", true);
            smsMmsControl.allowIncomingSms(isAllow);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "handleAllowIncomingSms is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyOutgoingSms() {
        try {
            if (smsMmsControl == null) {
                smsMmsControl = DeviceManagerFactory.getInstance().createPhoneRestrictionManager(context);
            }
            // Default true when no qualifying policy sets allow_outgoing_sms.
            boolean isAllow = getBooleanPolicy("allow_outgoing_sms", true);
            smsMmsControl.allowOutgoingSms(isAllow);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "handleAllowOutgoingSms is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyContactsToSim() {
        try {
            if (smsMmsControl == null) {
                smsMmsControl = DeviceManagerFactory.getInstance().createPhoneRestrictionManager(context);
            }
            // Default true when no qualifying policy sets allow_contacts_to_sim.
            boolean isAllow = getBooleanPolicy("allow_contacts_to_sim", true);
            smsMmsControl.allowCopyContactToSim(isAllow);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowCopyContactToSim is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyIncomingCallWhitelist() {
        try {
            if (smsMmsControl == null) {
                smsMmsControl = DeviceManagerFactory.getInstance().createPhoneRestrictionManager(context);
            }
            // The old exceptions are cleared before the merged list is set; if collecting or
            // setting throws, the clear has already taken effect.
            smsMmsControl.clearIncomingCallExceptions();
            List<String> whitelist = collectStringList("incoming_call_whitelist");
            smsMmsControl.setIncomingCallExceptions(whitelist);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyOutgoingCallWhitelist() {
        try {
            if (smsMmsControl == null) {
                smsMmsControl = DeviceManagerFactory.getInstance().createPhoneRestrictionManager(context);
            }
            // Clear-then-set like the incoming whitelist; an empty merged list leaves no
            // exceptions.
            smsMmsControl.clearOutgoingCallExceptions();
            List<String> whitelist = collectStringList("outgoing_call_whitelist");
            smsMmsControl.setOutgoingCallExceptions(whitelist);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyIncomingCallBlacklist() {
        try {
            if (smsMmsControl == null) {
                smsMmsControl = DeviceManagerFactory.getInstance().createPhoneRestrictionManager(context);
            }
            // Cleared first, then replaced by the merged blacklist of every qualifying policy on
            // this side.
            smsMmsControl.clearIncomingCallRestriction();
            List<String> blacklist = collectStringList("incoming_call_blacklist");
            smsMmsControl.setIncomingCallRestrictions(blacklist);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyOutgoingCallBlacklist() {
        try {
            if (smsMmsControl == null) {
                smsMmsControl = DeviceManagerFactory.getInstance().createPhoneRestrictionManager(context);
            }
            // Same clear-then-set order for the outgoing blacklist.
            smsMmsControl.clearOutgoingCallRestriction();
            List<String> blacklist = collectStringList("outgoing_call_blacklist");
            smsMmsControl.setOutgoingCallRestrictions(blacklist);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyPasswordPolicy() {
        try {
            Integer passwordQuality = findIntegerFeature("password_policy");
            // A missing policy sets quality 0 and records password_sufficient as true regardless
            // of the actual password; with a policy, the helper's sufficiency check decides.
            boolean passwordPolicy = passwordQuality != null;

            passwordManager.setPasswordQuality(passwordPolicy ? passwordQuality : 0, instanceType);
            boolean passwordSufficient = passwordManager.isPasswordSufficient(instanceType);
            preferenceStore.putComplianceValue("password_sufficient", !passwordPolicy || passwordSufficient);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    public void applyParentProfilePasswordPolicy() {
        try {
            // Same rule for the parent profile, written to the separate parent_password_sufficient
            // key that applyComplianceState reads.
            Integer passwordQuality = findIntegerFeature("parent_profile_password_policy");
            boolean passwordPolicy = passwordQuality != null;

            passwordManager.setParentPasswordQuality(passwordPolicy ? passwordQuality : 0);
            boolean passwordSufficient = passwordManager.isParentPasswordSufficient();
            preferenceStore.putComplianceValue("parent_password_sufficient", !passwordPolicy || passwordSufficient);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyScreenLockTimeout() {
        try {
            // findNumberFeature ignores the profile side. Both lookups read the same feature, so
            // the outcome is: a set value is applied, and with none the timeout is set to 0.
            Integer timeout = findNumberFeature("screen_lock_timeout");
            Integer lockTimeout = findNumberFeature("screen_lock_timeout");
            if (timeout != null) {
                passwordManager.setMaxTimeToLock(timeout, instanceType);
            } else if (lockTimeout == null) {
                passwordManager.setMaxTimeToLock(0, instanceType);
            }
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "setScreenLockConstantTimeout: " + e.getMessage());
        }
    }

    private void applyScreenLockConstantTimeout() {
        try {
            // Applied only when set; removing the feature leaves the previous timeout.
            Integer screenLockConstantTimeout = findIntegerFeature("screen_lock_constant_timeout");
            if (screenLockConstantTimeout != null) {
                restrictionsManager.setScreenTimeout(screenLockConstantTimeout, instanceType);
            }
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setScreenLockConstantTimeout is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyMaxFailedPasswords() {
        try {
            // A missing feature becomes 0 before the call, so the helper always receives a number.
            Integer maxFailedPasswords = findIntegerFeature("max_failed_passwords_for_wipe");
            if (maxFailedPasswords == null) {
                maxFailedPasswords = 0;
            }
            restrictionsManager.setMaxFailedPasswordsNumberForWipe(maxFailedPasswords, instanceType);
        } catch (Exception e) {
            AppLogger.logException("PolicyManager", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void applyDefaultPermissionPolicy() {
        try {
            // The lookup result, null when absent, is passed as given.
            Integer defaultPermissionPolicy = findIntegerFeature("default_permission_policy");
            restrictionsManager.setLockScreenTimeout(defaultPermissionPolicy, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyUninstallationMode() {
        try {
            // Default true when no qualifying policy sets type_allow_uninstallation_mode.
            boolean isAllow = getBooleanPolicy("type_allow_uninstallation_mode", true);
            appManager.setAllowPackageUninstallationMode(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setAllowPackageInstallationMode is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyInstallationMode() {
        try {
            // Default true when no qualifying policy sets type_allow_installation_mode.
            boolean isAllow = getBooleanPolicy("type_allow_installation_mode", true);
            appManager.setAllowPackageInstallationMode(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setAllowPackageInstallationMode is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyAdminRemovable() {
        // Default true when no qualifying policy sets set_admin_removable.
        try {
            boolean isAllow = getBooleanPolicy("set_admin_removable", true);
            restrictionsManager.setAdminRemovable(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setAdminRemovable is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyPowerSavingMode() {
        try {
            // Default true when no qualifying policy sets allow_power_saving_mode.
            boolean isAllow = getBooleanPolicy("allow_power_saving_mode", true);
            restrictionsManager.setBackgroundDataDisabled(isAllow, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "allowPowerSavingMode is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyKioskCheckPeriod() {
        try {
            // Runs only outside company-owned work profiles; null is passed when no policy sets
            // it.
            restrictionsManager.setKioskCheckInterval(findIntegerFeature("kiosk_check_period"));
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setKioskCheckInterval is not supported");
        } catch (Exception e) {
            AppLogger.logException("PolicyManager", "Unexpected error at setKioskCheckInterval: ", e);
        }
    }

    private void sendSetPolicyBroadcast() {
        try {
            // One broadcast carries seven flags, each defaulting to true when no qualifying policy
            // sets it. Only receivers holding the named permission get it, and an error in any
            // lookup cancels the whole broadcast.
            Intent setPolicyIntent = new Intent("com.lannomex.android.borsecure.SET_POLICY");
            boolean forgettingNetworkActive =
                getBooleanPolicy("forgetting_wifi_password", true);
            setPolicyIntent.putExtra("forgetting_wifi_password", forgettingNetworkActive);
            boolean certificateInstallationActive =
                getBooleanPolicy("certificate_installation", true);
            setPolicyIntent.putExtra("certificate_installation", certificateInstallationActive);
            boolean developerMenuActive =
                getBooleanPolicy("developer_menu", true);
            setPolicyIntent.putExtra("developer_menu", developerMenuActive);
            boolean credentialsStorageActive =
                getBooleanPolicy("credentials_storage", true);
            setPolicyIntent.putExtra("credentials_storage", credentialsStorageActive);
            boolean deviceManagementActive =
                getBooleanPolicy("device_management", true);
            setPolicyIntent.putExtra("device_management", deviceManagementActive);
            boolean addingAccountsActive =
                getBooleanPolicy("adding_accounts", true);
            setPolicyIntent.putExtra("adding_accounts", addingAccountsActive);
            boolean accountsSynchronizationActive =
                getBooleanPolicy("accounts_synchronization", true);
            setPolicyIntent.putExtra("accounts_synchronization", accountsSynchronizationActive);
            context.sendBroadcast(
                setPolicyIntent,
                "com.lannomex.android.bormdm.BOR_SECURE_SERVICE");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    public void applyKioskMode() {
        try {
            // The guard is the inverse of applySingleAppMode's: it applies only when not locked
            // out, not locked by the lock-to flag, and the password is "-1". The helper is also
            // told whether single-app mode is set.
            if (!preferenceStore.isLockedOutDevice()
                && (!preferenceStore.isLockedToMobivisor() && preferenceStore.getPelleTiaPassword().equals("-1"))) {
                String value = findStringFeature("samsung_kiosk_mode");
                restrictionsManager.setKioskMode(value, isSingleAppMode());
            }
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "NotSupportedException in setKioskMode");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: setKioskMode " + e.getMessage());
        }
    }

    private void applySuspendList() {
        try {
            // Example: policy list {a, b, self} and previously suspended {b, c}. Removing self
            // leaves {a, b}, which is added to storage; {c} is what remains of the previous set
            // and is removed from storage; then a and b are suspended and c unsuspended.
            Set<String> suspendList = new HashSet<>(collectStringList("suspend_list"));
            Set<String> previouslySuspended = preferenceStore.getSuspendedPackages();
            suspendList.remove(packageName);
            preferenceStore.addSuspendedPackages(suspendList);
            previouslySuspended.removeAll(suspendList);
            preferenceStore.removeSuspendedPackages(previouslySuspended);
            accountManager.suspendApplications(suspendList, Boolean.TRUE);
            accountManager.suspendApplications(previouslySuspended, Boolean.FALSE);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyRunningBlacklist() {
        try {
            // No policies are passed in; the manager is only asked to refresh.
            deviceCleanup.refresh();
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyClearDataBlacklist() {
        try {
            // Every policy with the feature is passed, unfiltered by profile side or criteria.
            appBlockManager.apply(getPoliciesWithFeature("clear_data_blacklist"));
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyForceStopBlacklist() {
        try {
            // Same unfiltered policy list as the clear-data blacklist.
            forceStopManager.apply(getPoliciesWithFeature("force_stop_blacklist"));
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    /**
     * The list is first reset through a single placeholder entry, then the merged blacklist is
     * applied. Other exceptions are logged, so the rest of the pass still runs.
     */
    private void applyMeteredDataBlacklist() {
        try {
            restrictionsManager.setMeteredDataDisabledPackages(
                Arrays.asList(new String[]{"There is a string list that clear whitelist and blacklist."}),
                instanceType);

            // Merged from qualifying policies on this side and applied after the placeholder
            // reset.
            List<String> list = collectStringList("mobile_data_usage_app_blacklist");
            meteredDataManager.applyMeteredBlacklist(list, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setMeteredDataDisabledPackages is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyMeteredDataWhitelist() {
        try {
            // Runs right after the blacklist in the same pass, from the whitelist lists merged on
            // this side.
            List<String> list = collectStringList("mobile_data_usage_app_whitelist");
            meteredDataManager.applyMeteredWhitelist(list, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setMeteredDataDisabledPackages is not supported for this device");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyInstallBlacklist() {
        try {
            // Both lists are merged separately and handed over together in one call.
            List<String> installList = collectStringList("install_blacklists");
            List<String> uninstallList = collectStringList("uninstall_blacklists");
            appInstallManager.applyBlacklists(installList, uninstallList, instanceType);
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyBatteryOptimizationWhitelist() {
        try {
            // Every policy with the feature is passed, unfiltered by profile side or criteria.
            batteryManager.apply(getPoliciesWithFeature("battery_optimization_whitelist"));
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    public void applyViolations() {
        try {
            // Reset first so handlers can set it again; if none does, the OS-version compliance is
            // set to true and hide-all is turned off at the end.
            preferenceStore.setComplianceOsExist(false);
            List<Policy> list = getPoliciesWithFeature("violations");
            List<String> whitelist = preferenceStore.getLastViolationPolicies();
            // When no policy has violations any more but stored ones remain, the stored ones are
            // removed.
            if (list.size() < 1 && whitelist.size() > 0) {
                violationManager.removeStoredPolicies(whitelist);
            }
            for (Policy policy : list) {
                // Both profile sides are considered. Each matching violation JSON is set on the
                // shared manager and handled at once, so the set-then-handle pairs must not
                // interleave.
                if (policy.isCriteriaMatchedFor(wifiConfigManager, Calendar.getInstance(), getLastLocation())) {
                    List<String> violations = policy.getListFeatureValue("violations");
                    if (violations != null) {
                        for (String violation : violations) {
                            violationManager.setViolationJson(violation);
                            violationManager.handleViolation();
                        }
                    }
                }
            }
            if (!preferenceStore.isComplianceOsExist()) {
                preferenceStore.putComplianceValue("osVersion", true);
                preferenceStore.setComplianceOsHideAllApps(false);
            }
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    public void setAllPolicies(List<Policy> newList) {
        // Replaces the whole set. Entries that compare equal under the set's comparator collapse
        // into one, and the exchange cleanup runs before the apply-and-save.
        AppLogger.info("PolicyManager", "All policies count: " + newList.size());
        synchronized (policyLock) {
            policies.clear();
            policies.addAll(newList);
        }
        applyExchangeCleanup();
        refreshPolicies();
    }

    /**
     * The policy is rebuilt from the JSON and keeps the old type, priority and group. When parsing
     * fails, the old policy stays. refreshPolicies runs after policyLock is released.
     */
    public void updatePolicy(String policyId, JSONObject json) {
        // policyId must not be null, since it is the receiver of equals. The loop does not stop at
        // the first match: with two policies sharing the id, both are removed and only the policy
        // built for the last one is added back.
        AppLogger.info("PolicyManager", "policy to be updated: "
            + "policyId=" + policyId
            + ", data=" + json);
        Policy updatedPolicy = null;
        synchronized (policyLock) {
            Iterator<Policy> policyIter = policies.iterator();
            while (policyIter.hasNext()) {
                Policy policy = policyIter.next();
                if (policyId.equals(policy.getPolicyId())) {
                    String policyType = policy.getType();
                    int policyPriority = policy.getPriority();
                    try {
                        updatedPolicy = new Policy(json, policyType, policyPriority, policy.getGroupId());
                        policyIter.remove();
                    } catch (JSONException | ParseException | InvalidPolicyException e) {
                        AppLogger.logException("PolicyManager", "Cannot parse json", e);
                    }
                }
            }
            if (updatedPolicy != null) {
                policies.add(updatedPolicy);
            }
        }
        if (updatedPolicy != null) {
            refreshPolicies();
        }
    }

    public void reportViolation(String violationType, String violationMessage) {
        // Unlike applyViolations, each violation JSON gets its own new ViolationManager, so no
        // state carries between them; both profile sides are considered.
        List<Policy> violationPolicies = getPoliciesWithFeature("violations");
        for (Policy policy : violationPolicies) {
            if (policy.isCriteriaMatchedFor(wifiConfigManager, Calendar.getInstance(), getLastLocation())) {
                List<String> violationList = policy.getListFeatureValue("violations");
                if (violationList != null) {
                    for (String violationJSON : violationList) {
                        ViolationManager violationManager = new ViolationManager(context, violationJSON);
                        violationManager.handleViolationOfType(violationType, violationMessage);
                    }
                }
            }
        }
    }

    public List<String> getAppliedPolicies() {
        // Returns the violation JSON strings of matching policies from both sides, not policy
        // names, in set order with duplicates kept.
        List<String> violationList = new ArrayList<>();
        for (Policy policy : getPoliciesWithFeature("violations")) {
            if (policy.isCriteriaMatchedFor(wifiConfigManager, Calendar.getInstance(), getLastLocation())) {
                List<String> itemList = policy.getListFeatureValue("violations");
                if (itemList != null) {
                    violationList.addAll(itemList);
                }
            }
        }
        return violationList;
    }

    public void applyDisallowSharingWifi() {
        try {
            // Default false, so sharing is restricted only when a qualifying policy says so.
            boolean disallowed = getBooleanPolicy("disallow_sharing_wifi", false);
            restrictionsManager.setDisallowSharingWifi(disallowed, instanceType);
        } catch (NotSupportedException e) {
            AppLogger.warn("PolicyManager", "setDisallowSharingWifi is not supported. Error message: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    private void applyAutoSync() {
        // Applied only when a policy sets auto_sync; a failure from the platform call, such as a
        // missing permission, is logged here.
        Boolean autoSyncEnabled = findBooleanFeature("auto_sync");
        if (autoSyncEnabled != null) {
            try {
                ContentResolver.setMasterSyncAutomatically(autoSyncEnabled);
            } catch (Exception e) {
                Log.e("PolicyManager", "setAutoSync: ", e);
            }
        }
    }

    public void applyForceLogin() {
        try {
            // Default false when no qualifying policy sets force_login.
            restrictionsManager.setForceLogin(getBooleanPolicy("force_login", false));
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
        }
    }

    public void applyFirewallRules() {
        // The rules are applied on a worker thread, so this returns before they are set; both
        // policy lists are gathered when the task runs, not when it is queued.
        new ExecutorHolder().getWorkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    firewallManager.setFirewallRules(getPoliciesWithFeature("allowed_firewall_rules"),
                        getPoliciesWithFeature("denied_firewall_rules"));
                } catch (NotSupportedException e) {
                    AppLogger.warn("PolicyManager", "setFirewallAllowRules is not supported for this device");
                } catch (Exception e) {
                    AppLogger.logException("PolicyManager", "Unexpected error: ", e);
                }
            }
        });
    }

    public void applyComplianceState() {
        // Missing keys count as compliant. With the OS-version check disabled, osVersion is forced
        // compliant.
        final String complianceStatus = preferenceStore.getComplianceStatus();
        try {
            // A status that is not valid JSON throws JSONException; it is printed, and none of the
            // steps below run.
            JSONObject statusJson = new JSONObject(complianceStatus);
            boolean agreementSigned = statusJson.optBoolean("agreement_signed", true);
            boolean passwordSufficient = statusJson.optBoolean("password_sufficient", true);
            boolean parentPasswordSufficient = statusJson.optBoolean("parent_password_sufficient", true);
            boolean osVersionCompliant = statusJson.optBoolean("osVersion", true);
            if (!preferenceStore.isOsVersionCheckEnabled()) {
                osVersionCompliant = true;
            }
            // Apps are hidden (except the compliance whitelist) or restored only while the
            // compliance service is not active.
            if (!ComplianceService.isActive()) {
                if (agreementSigned && passwordSufficient && parentPasswordSufficient && osVersionCompliant) {
                    accountManager.restoreHiddenApps();
                } else {
                    accountManager.hideApps(getComplianceWhitelist());
                }
            }
            if (Util.isCompanyOwnedWorkProfile(context)) {
                // On company-owned work profiles, personal apps are suspended exactly while the
                // parent password is insufficient.
                accountManager.setPersonalAppsSuspended(!parentPasswordSufficient);
            }
            if (!passwordSufficient || !parentPasswordSufficient || !osVersionCompliant) {
                // An OS-version failure also leads to a password change request.
                passwordManager.requestPasswordChange();
            }
            // Sent on a background thread only when the status differs from the last one sent and
            // the device is registered. The last-sent value is updated only after a successful
            // send while still registered, so a failed send is retried on a later pass.
            if (!complianceStatus.equals(preferenceStore.getLastSentComplianceStatus()) && preferenceStore.isRegistered()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (new EnrollmentClient(context).sendComplianceStatus(complianceStatus)
                            && preferenceStore.isRegistered()) {
                            preferenceStore.setLastSentComplianceStatus(complianceStatus);
                        }
                    }
                }).start();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void resumeActivity() {
        // Only the two policy screens are refreshed, by calling their onResume on the UI thread;
        // any other current activity, or none, is left alone.
        Activity activity = ((BorSecureApp) context.getApplicationContext()).getCurrentActivity();
        if (activity instanceof PolicyActivity) {
            final PolicyActivity policyActivity = (PolicyActivity) activity;
            policyActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    policyActivity.onResume();
                }
            });
        } else if (activity instanceof PolicyDetailsActivity) {
            final PolicyDetailsActivity detailsActivity = (PolicyDetailsActivity) activity;
            detailsActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    detailsActivity.onResume();
                }
            });
        }
    }

    public void logPolicies() {
        // Logs under policyLock, so the count and the entries come from the same state.
        synchronized (policyLock) {
            TreeSet<Policy> allPolicies = policies;
            AppLogger.info("PolicyManager", "policies (" + allPolicies.size() + "): ");
            for (Policy policy : allPolicies) {
                AppLogger.info("PolicyManager", "  -> " + policy);
            }
        }
    }

    public void clearPolicies() {
        // The refresh then applies every step with its no-policy default and saves an empty queue.
        synchronized (policyLock) {
            policies.clear();
        }
        refreshPolicies();
    }

    public void removeAlwaysPolicies() {
        // No refresh here; setAlwaysPolicy refreshes afterwards, while other callers must trigger
        // one themselves.
        synchronized (policyLock) {
            Iterator<Policy> policyIter = policies.iterator();
            while (policyIter.hasNext()) {
                if (policyIter.next().getType().equals("always")) {
                    policyIter.remove();
                }
            }
        }
    }

    public void removeDefaultPolicies() {
        // Same as removeAlwaysPolicies for "default"-typed policies; setPolicy supplies the
        // refresh.
        synchronized (policyLock) {
            Iterator<Policy> policyIter = policies.iterator();
            while (policyIter.hasNext()) {
                if (policyIter.next().getType().equals("default")) {
                    policyIter.remove();
                }
            }
        }
    }

    public List<String> getComplianceWhitelist() {
        try {
            // Merged from qualifying policies on this side; on any error an empty list comes back,
            // so hideApps then gets no exceptions.
            return collectStringList("compliance_whitelist");
        } catch (Exception e) {
            AppLogger.error("PolicyManager", "Unexpected error: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    public String getKioskModeValue() {
        // Profile-filtered first match, so the value depends on the side of the last pass.
        return findStringFeature("samsung_kiosk_mode");
    }

    public int getMaxPriority(String type) {
        int maxPriority;
        synchronized (policyLock) {
            // Starts from 0, so the result is never below 0: priorities 2 and 5 give 5, while no
            // policy of the type, or only negative priorities, give 0.
            maxPriority = 0;
            for (Policy policy : policies) {
                if (policy.getType().equals(type) && policy.getPriority() > maxPriority) {
                    maxPriority = policy.getPriority();
                }
            }
        }
        return maxPriority;
    }

    public void removePolicy(String policyId) {
        // Removes every policy with the id and refreshes even when none matched; policyId must not
        // be null.
        AppLogger.info("PolicyManager", "policy to be removed: id=" + policyId);
        synchronized (policyLock) {
            Iterator<Policy> policyIter = policies.iterator();
            while (policyIter.hasNext()) {
                if (policyId.equals(policyIter.next().getPolicyId())) {
                    policyIter.remove();
                }
            }
        }
        refreshPolicies();
    }

    public void removeMatchingPolicies(JSONObject json, String type) {
        // Matching uses Policy's equals(JSONObject, String) overload, and every policy it accepts
        // is removed before the single refresh.
        AppLogger.info("PolicyManager", "policy to be removed: type=" + type + ", data=" + json);
        synchronized (policyLock) {
            Iterator<Policy> policyIter = policies.iterator();
            while (policyIter.hasNext()) {
                if (policyIter.next().equals(json, type)) {
                    policyIter.remove();
                }
            }
        }
        refreshPolicies();
    }

    /** The policy features push builds an "always" policy: it replaces the "always" policies. */
    public void replaceDefaultPolicy(Policy policy) {
        setAlwaysPolicy(policy);
    }

    /** Same as removeFeaturesOfType. */
    public static void removeDefaultPolicies(String type) {
        removeFeaturesOfType(type);
    }

    /** Same as getPoliciesWithFeature. */
    public static List<Policy> getPoliciesFor(String featureName) {
        return getPoliciesWithFeature(featureName);
    }

    /** True when a criterion of any stored policy has a location restriction. */
    public static boolean hasLocationPolicies() {
        synchronized (policyLock) {
            for (Policy policy : policies) {
                for (Criterion criterion : policy.getCriteria()) {
                    if (criterion.getLocationRestriction() != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Reloads the stored policies and applies them, as after an upgrade. */
    public void reapplyPolicies() {
        applyPolicies(true);
    }

    /**
     * Fetches every stored policy that has an id from the server again and updates it (which
     * applies and saves). With reload, the stored copy is read from disk first.
     */
    public void refreshPolicies(boolean reload) {
        if (reload) {
            // Ids are collected under policyLock with duplicates skipped, and the network fetches
            // run afterwards without the lock. Each successful fetch goes through updatePolicy, so
            // three ids with two responses mean two apply-and-save passes; null responses are
            // skipped.
            reloadPolicies();
        }
        List<String> policyIds = new ArrayList<>();
        synchronized (policyLock) {
            for (Policy policy : policies) {
                if (policy.getPolicyId() != null && !policyIds.contains(policy.getPolicyId())) {
                    policyIds.add(policy.getPolicyId());
                }
            }
        }
        PolicyUpdateClient client = new PolicyUpdateClient(context);
        for (String policyId : policyIds) {
            com.google.gson.JsonObject response = client.fetchPolicy(policyId);
            if (response == null) {
                continue;
            }
            try {
                updatePolicy(policyId, new JSONObject(response.toString()));
            } catch (JSONException e) {
                AppLogger.logException("PolicyManager", "refreshPolicies: ", e);
            }
        }
    }

    /** Same as reportViolation: the event goes the way of a violation of that type. */
    public void sendEvent(String eventType, String message) {
        reportViolation(eventType, message);
    }

    /**
     * Records whether device admin rights are gone; when they come back, the policies are applied
     * again on the next refresh, since restrictions set without rights were lost.
     */
    public void setAdminDisabled(boolean disabled) {
        // Only a change from disabled to enabled requests a re-apply; repeated calls with the same
        // value do nothing more.
        boolean wasDisabled = adminDisabled;
        adminDisabled = disabled;
        if (wasDisabled && !disabled) {
            setPendingApply(true);
        }
    }

    public static boolean isAdminDisabled() {
        // Volatile, so the value written by setAdminDisabled on one thread is seen by readers on
        // others.
        return adminDisabled;
    }

    /**
     * Marks that an uninstall was started with the uninstall block lifted; the policies (and so
     * the block) are applied again on the next refresh.
     */
    public void setUninstallRequested(boolean requested) {
        // Setting false only clears the flag; a pending apply already requested stays pending.
        uninstallRequested = requested;
        if (requested) {
            setPendingApply(true);
        }
    }

    public static boolean isUninstallRequested() {
        // Volatile, like adminDisabled, so readers on other threads see the last write.
        return uninstallRequested;
    }

    public boolean hasPolicyId(String policyId) {
        // True as soon as one policy carries the id; policyId must not be null.
        synchronized (policyLock) {
            Iterator<Policy> policyIter = policies.iterator();
            while (policyIter.hasNext()) {
                Policy policy = policyIter.next();
                if (policyId.equals(policy.getPolicyId())) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isSamsungKioskModeSet() {
        // Profile-filtered and criteria-checked, unlike isSamsungKioskModeActive below.
        String value = findStringFeature("samsung_kiosk_mode");
        return value != null && !value.isEmpty();
    }

    public static boolean isSamsungKioskModeActive() {
        // Counts any policy containing the feature, whatever its profile side, criteria or value.
        return !getPoliciesWithFeature("samsung_kiosk_mode").isEmpty();
    }

    public static void setLocation(Location location) {
        // Does not trigger an apply: the next apply pass or criteria check uses the new location.
        lastLocation = location;
    }

    public static void setPendingApply(boolean pending) {
        // Only raises or lowers the flag; refreshLocation or applyPolicies act on it.
        pendingApply = pending;
    }

    public static boolean isPendingApply() {
        return pendingApply;
    }

    public static Location getLastLocation() {
        // null until a location is fetched or set.
        return lastLocation;
    }

    public static TreeSet<Policy> getPolicies() {
        // Returns the live shared set, not a copy; the other accessors here take policyLock before
        // reading or changing it.
        return policies;
    }
}
