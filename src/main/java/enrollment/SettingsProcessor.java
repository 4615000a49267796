/*
 * Applies a server JSON payload to the device in steps that processSettings runs in a fixed order:
 * license keys, device settings and network policy, policies, the config block, then startup
 * flags. Each step reads its own top-level keys and writes its results into the shared
 * PreferenceStore, the PolicyManager or a DeviceManager. Most steps catch and log their own JSON
 * errors, so one bad section does not stop the rest. Exceptions that escape the key step or the
 * settings step end processSettings early.
 */
package enrollment;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.KnoxManager;
import com.lannomex.android.bormdm.app.ManagerFactory;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.policy.InvalidPolicyException;
import com.lannomex.android.bormdm.app.policy.Policy;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callsync.CertificateDownloader;
import app.callsync.CertificateStore;
import app.devicepolicy.DeviceManager;
import app.policy2.PolicyManager;
import app.customtheme.CustomThemeHelper;

public class SettingsProcessor {
    private final Context context;
    private final PreferenceStore settings;
    private final PolicyManager policyManager;
    /**
     * Used by handleSettings for the settings and vpn objects; handleFactoryResetProtection
     * fetches its own manager from ManagerFactory instead of using this field.
     */
    private final DeviceManager deviceManager;
    private static final String TAG = "SettingsProcessor";

    public SettingsProcessor(Context context, PreferenceStore settings, PolicyManager policyManager, DeviceManager deviceManager) {
        this.context = context;
        this.settings = settings;
        this.policyManager = policyManager;
        this.deviceManager = deviceManager;
    }

    /**
     * Builds a policy from the featureControls array; returns null when the key is absent or is
     * not an array, and the JSON error is logged rather than thrown.
     */
    private Policy parseFeatureControlsPolicy(JSONObject data) {

        if (data.has("featureControls")) {
            try {
                JSONArray features = data.getJSONArray("featureControls");
                Policy policy = new Policy(context, features);

                // Marks the policy for the secondary profile only when all three hold: the app
                // runs in a work profile, that profile is not company-owned, and the stored flag
                // says the parent is device owner.
                if (!Util.isCompanyOwnedWorkProfile(context) && Util.isWorkProfile(context) && settings.isParentDeviceOwner()) {
                    policy.setToSecondaryProfile(true);
                }

                return policy;
            } catch (JSONException ex) {
                AppLogger.exception(TAG, "Cannot parse policyFeatures", ex);
            }
        }
        return null;
    }

    /**
     * Works like the feature-controls parse but reads featureControlsSecondary, and the result is
     * always flagged as secondary, with no profile checks.
     */
    private Policy parseSecondaryPolicy(JSONObject data) {

        if (data.has("featureControlsSecondary")) {
            try {
                JSONArray features = data.getJSONArray("featureControlsSecondary");
                Policy policy = new Policy(context, features);
                policy.setToSecondaryProfile(true);

                return policy;
            } catch (JSONException ex) {
                AppLogger.exception(TAG, "Cannot parse policyFeatures", ex);
            }
        }
        return null;

    }


    /**
     * Builds the fallback policy with source "default" and fixed priority 1; any of the three
     * parse errors yields null after logging.
     */
    private Policy parseDefaultPolicy(JSONObject arg) {

        if (arg.has("defaultPolicy")) {
            try {
                JSONObject jPolicy = arg.getJSONObject("defaultPolicy");
                return new Policy(jPolicy, "default", 1);
            } catch (JSONException | InvalidPolicyException | ParseException ex) {
                AppLogger.exception(TAG, "Cannot create default policy", ex);
            }
        }
        return null;
    }

    /**
     * Returns one policy per array entry, each entry needing a policyId object and an integer
     * priority; the list is empty, never null, when the key is missing.
     */
    private List<Policy> parseProfilePolicies(JSONObject data) {
        List<Policy> policies = new ArrayList<>();
        if (data.has("policiesFromUsersProfile")) {
            try {
                JSONArray jarray = data.getJSONArray("policiesFromUsersProfile");
                for (int i = 0; i < jarray.length(); i++) {
                    // The inner try skips only the bad entry: if entry 1 lacks priority, entries 0
                    // and 2 are still added. The outer catch covers a value that is not an array.
                    try {
                        JSONObject jPolicy = jarray.getJSONObject(i);
                        JSONObject jPolicyData = jPolicy.getJSONObject("policyId");
                        int priority = jPolicy.getInt("priority");
                        Policy policy = new Policy(jPolicyData, "profile", priority);
                        policies.add(policy);
                    } catch (JSONException | ParseException | InvalidPolicyException ex) {
                        AppLogger.exception(TAG, "Cannot create policy", ex);
                    }
                }
            } catch (JSONException ex) {
                AppLogger.exception(TAG, "Cannot get policiesFromUsersProfile", ex);
            }
        }
        return policies;
    }

    /**
     * Hands the whole policiesFromUser array to Policy.createPoliciesFromJsonArray with source
     * "user"; a missing key or a non-array value leaves the list empty.
     */
    private List<Policy> parseUserPolicies(JSONObject arg) {
        List<Policy> policies = new ArrayList<>();

        if (arg.has("policiesFromUser")) {
            try {
                JSONArray jarray = arg.getJSONArray("policiesFromUser");
                policies.addAll(Policy.createPoliciesFromJsonArray(jarray, "user"));
            } catch (JSONException ex) {
                AppLogger.exception(TAG, "Cannot parse policiesFromUser", ex);
            }
        }
        return policies;
    }

    /**
     * isNull is true for a missing key as well as for JSON null, so without a config object
     * nothing here runs, not even the theme cleanup or the factory-reset call.
     */
    private void handleConfig(JSONObject data) {
        if (!data.isNull("config")) {
            try {
                // All reads share one try, so the first malformed value stops every later key; a
                // non-boolean VoIP, for example, leaves VoIPUrl, theme and the rest unapplied.
                JSONObject config = data.getJSONObject("config");
                if (!config.isNull("VoIP")) {
                    boolean voipConfig = config.getBoolean("VoIP");
                    settings.setVoipConfig(voipConfig);
                }
                if (!config.isNull("VoIPUrl")) {
                    String voipUrl = config.getString("VoIPUrl");
                    settings.setVoipUrl(voipUrl);
                }
                if (!config.isNull("secureVoIPVer")) {
                    // Secure VoIP is on only for a version of at most 1 that is not 0: 1 gives
                    // true, while 0 and 2 give false.
                    boolean voipSecureConfig = config.getInt("secureVoIPVer") <= 1 && config.getInt("secureVoIPVer") != 0;
                    settings.setVoipSecure(voipSecureConfig);
                    if (voipSecureConfig) {
                        // A download starts only when secure VoIP is on and the certificate store
                        // is empty; stored certificates are not fetched again.
                        CertificateStore certStore = new CertificateStore();
                        if (!certStore.hasCertificates()) {
                            new CertificateDownloader(context).startDownload();
                        }
                    }
                } else {
                    // Unlike VoIP and VoIPUrl, an absent version resets this flag instead of
                    // keeping the stored value.
                    settings.setVoipSecure(false);
                }
                if (!config.isNull("allowLogout")) {
                    settings.setAllowLogout(config.getBoolean("allowLogout"));
                }
                // Some absent keys fall back to fixed defaults (messaging true, files false,
                // indoor localization false), while keys without an else branch keep their
                // previous stored value.
                if (!config.isNull("messaging")) {
                    settings.setMessagingEnabled(config.getBoolean("messaging"));
                } else {
                    settings.setMessagingEnabled(true);
                }
                if (!config.isNull("files")) {
                    settings.setFilesEnabled(config.getBoolean("files"));
                } else {
                    settings.setFilesEnabled(false);
                }
                if (!config.isNull("secureMsgVer")) {
                    settings.setServerSecureMsgVer(config.getInt("secureMsgVer"));
                }
                if (!config.isNull("secondaryProfile")) {
                    settings.setSecondaryProfileAllowed(config.getBoolean("secondaryProfile"));
                }
                if (!config.isNull("simCardNumbers")) {
                    JSONArray sims = config.getJSONArray("simCardNumbers");
                    // The SIM serial array is stored as its JSON text, not as separate values.
                    settings.setWorkSimSerials(sims.toString());
                }
                if (!config.isNull("indoorLocalization")) {
                    settings.setIndoorEnabled(config.getBoolean("indoorLocalization"));
                } else {
                    settings.setIndoorEnabled(false);
                }
                if (!config.isNull("secureMsgLocalEncryption")) {
                    boolean msgLocalEncryption = config.getBoolean("secureMsgLocalEncryption");
                    settings.setMsgLocalEncryption(msgLocalEncryption);
                }
                if (!config.isNull("localPNS")) {
                    JSONObject localPns = config.getJSONObject("localPNS");
                    // The client URL is stored only when enabled is true, so a disabled block
                    // leaves any earlier URL in place; a missing enabled or urlForClients field
                    // raises a JSONException.
                    if (localPns.getBoolean("enabled")) {
                        settings.setLocalPnsUrl(localPns.getString("urlForClients"));
                    }
                }

                // A present theme object is saved; an absent or null one clears stale theme data,
                // so dropping theme from the config removes the stored theme.
                if (config.has("theme") && !config.isNull("theme")) {
                    JSONObject themeObject  = config.getJSONObject("theme");
                    CustomThemeHelper.saveTheme(context, themeObject);
                } else {
                    CustomThemeHelper.deleteStaleThemeData(context);
                }

                // An absent or null array is still passed on, as null, so setWhitelistedApps runs
                // on every config.
                if (config.has("factoryResetProtectionConfigurations")
                        && !config.isNull("factoryResetProtectionConfigurations")) {
                    JSONArray factoryResetProtectionConfigurations = config.getJSONArray("factoryResetProtectionConfigurations");
                    handleFactoryResetProtection(factoryResetProtectionConfigurations);
                } else {
                    handleFactoryResetProtection(null);
                }

            } catch (JSONException jsonException) {
                AppLogger.error(TAG, "JSONException in handleConfig: " + jsonException.getMessage());
            }
        }
    }

    /**
     * Uses a manager from ManagerFactory, not the constructor field; a NotSupportedException is
     * logged as a warning and otherwise ignored.
     */
    private void handleFactoryResetProtection(JSONArray factoryResetProtectionConfigurations) {
        DeviceManager deviceManager = ManagerFactory.getInstance().getDeviceManager(context);
        try {
            deviceManager.setWhitelistedApps(factoryResetProtectionConfigurations);
        } catch (NotSupportedException e) {
            AppLogger.warning(TAG, "NotSupportedException: " + e.getMessage());
        }
    }


    /**
     * Uses has rather than isNull, so an onStartup set to JSON null makes getJSONObject throw,
     * which is logged. Each of login, logout and kiosk is written only when present.
     */
    private void handleOnStartup(JSONObject data) {
        if (data.has("onStartup")) {
            try {
                JSONObject onStartup = data.getJSONObject("onStartup");
                if (onStartup.has("login")) {
                    boolean login = onStartup.getBoolean("login");
                    settings.setStartupLogin(login);
                }
                if (onStartup.has("logout")) {
                    boolean logout = onStartup.getBoolean("logout");
                    settings.setStartupLogout(logout);
                }
                if (onStartup.has("kiosk")) {
                    boolean kiosk = onStartup.getBoolean("kiosk");
                    settings.setStartupKiosk(kiosk);
                }
            } catch (JSONException jsonException) {
                AppLogger.error(TAG, "JSONException in handleOnStartup: " + jsonException.getMessage());
            }
        }
    }

    /**
     * Gathers every policy source and passes them to the policy manager in one setAllPolicies
     * call, in this order: profile, user, feature controls, secondary, default.
     */
    private void handlePolicies(JSONObject data) {
        List<Policy> policies = new ArrayList<>();
        List<Policy> profilePolicies = parseProfilePolicies(data);
        List<Policy> userPolicies = parseUserPolicies(data);
        Policy featureControls = parseFeatureControlsPolicy(data);
        Policy secondary = parseSecondaryPolicy(data);
        Policy defaultPolicy = parseDefaultPolicy(data);
        policies.addAll(profilePolicies);
        policies.addAll(userPolicies);
        // Each of the three single policies is dropped when null or when it has no features;
        // policies from the two lists are added without a feature check.
        if (featureControls != null && !featureControls.getFeatures().isEmpty()) {
            policies.add(featureControls);
        }
        if (secondary != null && !secondary.getFeatures().isEmpty()) {
            policies.add(secondary);
        }
        if (defaultPolicy != null && !defaultPolicy.getFeatures().isEmpty()) {
            policies.add(defaultPolicy);
        }

        policyManager.setAllPolicies(policies);
    }

    /**
     * Passes each non-empty license key to KnoxManager and skips absent keys. A JSONException is
     * not caught here, so it ends processSettings before any later step runs.
     */
    private void handleSamsungKeys(JSONObject data) throws JSONException {
        if (data.has("samsungKpeLicenseKey")) {
            String samKpeLicense = data.getString("samsungKpeLicenseKey");
            if (samKpeLicense != null && !samKpeLicense.equals("")) {
                KnoxManager.setKpeLicenseKey(samKpeLicense);
            }
        }

        if (data.has("samsungKpeBackwardKey")) {
            String samKpeBackwordLicense = data.getString("samsungKpeBackwardKey");
            if (samKpeBackwordLicense != null && !samKpeBackwordLicense.equals("")) {
                KnoxManager.setKpeBackwardKey(samKpeBackwordLicense);
            }
        }

        if (data.has("samsungEnterpriseKey")) {
            String samEnterpriseLicense = data.getString("samsungEnterpriseKey");
            if (samEnterpriseLicense != null && !samEnterpriseLicense.equals("")) {
                KnoxManager.setEnterpriseLicenseKey(samEnterpriseLicense);
            }
        }
    }

    /**
     * Applies the settings object through the device manager, then the vpn object as a network
     * policy, then stores logTypesToKeep as JSON text.
     */
    private void handleSettings(JSONObject data) throws NotSupportedException {
        if (data.has("settings")) {
            try {
                JSONObject deskSettings = data.getJSONObject("settings");
                // Only JSONException is caught around this call, so a NotSupportedException thrown
                // here would leave the method and skip vpn, log types and every later step of
                // processSettings.
                deviceManager.applyJsonPolicy(deskSettings);
            } catch (JSONException ex) {
                AppLogger.exception(TAG, "Cannot set settings", ex);
            }
        }

        // The vpn block catches every exception: an unsupported device is only logged at debug
        // level, and other failures are logged as exceptions.
        if (data.has("vpn")) {
            try {
                JSONObject jVpn = data.getJSONObject("vpn");
                deviceManager.applyNetworkPolicy(jVpn);

            } catch (JSONException ex) {
                AppLogger.exception(TAG, "Cannot set vpn", ex);

            } catch (NotSupportedException e) {
                AppLogger.debug(TAG, "setVpnSettings is not supported for this device");

            } catch (Exception ex) {
                AppLogger.exception(TAG, "Cannot set vpn", ex);
            }
        }

        // isNull also covers a missing key, so the list is written only when present; a non-array
        // value is logged and also reported through Util.
        if (!data.isNull("logTypesToKeep")) {
            try {
                JSONArray jsonArray = data.getJSONArray("logTypesToKeep");
                settings.setLogTypesToKeep(jsonArray.toString());
            } catch (JSONException e) {
                AppLogger.exception(TAG, "handleSettings: ", e);
                Util.reportExceptionToAcra(e,context);
            }
        }

    }

    /**
     * The order decides what a failure skips: an exception from the key or settings step skips
     * policies, config and startup handling, while those last three catch their own JSON errors.
     */
    public void processSettings(JSONObject data) throws JSONException, NotSupportedException {
        handleSamsungKeys(data);
        handleSettings(data);
        handlePolicies(data);
        handleConfig(data);
        handleOnStartup(data);
    }
}
