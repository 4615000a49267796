/*
 * Applies device-owner policies through DevicePolicyManager, mostly by adding or clearing user
 * restrictions on the inherited devicePolicyManager for adminComponent. For every restriction
 * toggle here, a true argument clears the restriction and false adds it, so each flag works as a
 * permission. Most methods catch SecurityException and log it under logTag3, then return false or
 * just return, and several also catch any Exception. Shared state lives in the inherited
 * policyStore: the system-app method records its flag there, and applyAppPolicy and
 * setDeviceLocked read and write the stored proxy JSON so that an identical proxy policy is not
 * applied twice.
 */
package app.devicepolicy;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Build;
import android.os.UserManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

import app.policy.AppEnablerBase;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GenericRestrictions extends OwnerDeviceManager {
    /**
     * Tag for every log line written by this class; it holds the simple class name
     * "GenericRestrictions".
     */
    private String logTag3 = GenericRestrictions.class.getSimpleName();
    /**
     * The devicePolicyManager, adminComponent, policyStore, systemAppChecker, childManager and
     * settingsHelper fields used below are not declared here; they come from the superclass chain
     * that this context is passed to.
     */
    public GenericRestrictions(Context context) {
        super(context);
    }
    /**
     * True clears DISALLOW_CONFIG_MOBILE_NETWORKS and false adds it, and the method returns true
     * once the call returns. Only SecurityException is caught, so any other runtime exception
     * reaches the caller.
     */
    @Override
    public boolean setStatusBarDisabled(boolean disabled, Util.InstanceType instanceType)
    {
        try {
            if (disabled)
            {
                devicePolicyManager.clearUserRestriction(adminComponent,
                        UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS);
            }
            else
            {
                devicePolicyManager.addUserRestriction(adminComponent,
                        UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS);
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.error(logTag3,
                    "SecurityException at allowMobileNetworkNew: " + e.getMessage());
            return false;
        }
    }
    /**
     * True clears DISALLOW_SMS and false adds it. A SecurityException or any other Exception is
     * logged and turned into false.
     */
    @Override
    public boolean setCallsDisabled(boolean disabled, Util.InstanceType instanceType)
    {
        try
        {
            if (!disabled)
            {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_SMS);
            }
            else
            {
                devicePolicyManager.clearUserRestriction(adminComponent,
                        UserManager.DISALLOW_SMS);
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.error(logTag3,
                    "SecurityException at setSmsSendReceive: " + e.getMessage());
            return false;
        } catch (Exception e) {
            AppLogger.error(logTag3,
                    "Exception at setSmsSendReceive: " + e.getMessage());
            return false;
        }
    }
    /**
     * False adds DISALLOW_MODIFY_ACCOUNTS and true clears it. The method is void and every
     * Exception is only logged, so a failure shows up in the log and nowhere else.
     */
    @Override
    public void setUsbDisabled(boolean disabled, Util.InstanceType instanceType) throws NotSupportedException
    {
        try
        {
            if (!disabled)
            {
                devicePolicyManager.addUserRestriction(adminComponent,
                        UserManager.DISALLOW_MODIFY_ACCOUNTS);
            }
            else
            {
                devicePolicyManager.clearUserRestriction(adminComponent,
                        UserManager.DISALLOW_MODIFY_ACCOUNTS);
            }
        } catch (SecurityException e) {
            AppLogger.error(logTag3,
                    "SecurityException at allowOutgoingBeam: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.error(logTag3,
                    "Exception at allowOutgoingBeam: " + e.getMessage());
        }
    }
    /**
     * True clears DISALLOW_INSTALL_UNKNOWN_SOURCES and false adds it. Both SecurityException and
     * any other Exception give false.
     */
    @Override
    public boolean setSdCardDisabled(boolean disabled, Util.InstanceType instanceType)
    {
        try {
            if (disabled)
            {
                devicePolicyManager.clearUserRestriction(adminComponent,
                        UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
            }
            else
            {
                devicePolicyManager.addUserRestriction(adminComponent,
                        UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.error(logTag3,
                    "SecurityException at allowNonGooglePlayApps: " + e.getMessage());
            return false;
        } catch (Exception e) {
            AppLogger.error(logTag3,
                    "Exception at allowNonGooglePlayApps: " + e.getMessage());
            return false;
        }
    }
    /**
     * True clears DISALLOW_OUTGOING_CALLS and false adds it. Only SecurityException is caught
     * here.
     */
    @Override
    public boolean setVpnDisabled(boolean disabled, Util.InstanceType instanceType)
    {
        try
        {
            if (disabled)
            {
                devicePolicyManager.clearUserRestriction(adminComponent,
                        UserManager.DISALLOW_OUTGOING_CALLS);
            }
            else
            {
                devicePolicyManager.addUserRestriction(adminComponent,
                        UserManager.DISALLOW_OUTGOING_CALLS);
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.error(logTag3,
                    "SecurityException at allowOutgoingCalls: " + e.getMessage());
            return false;
        }
    }
    /**
     * Uses a separate DevicePolicyManager that Util returns for the CHILD instance type, not the
     * inherited field, whatever instanceType is passed. The flag is inverted: true passes false to
     * setScreenCaptureDisabled and allows screen capture, while false blocks it.
     */
    @Override
    public boolean setTetheringDisabled(boolean disabled, Util.InstanceType instanceType)
    {
        try {
            DevicePolicyManager dpm = Util.getDevicePolicyManagerInstance(context,
                    Util.InstanceType.CHILD);
            dpm.setScreenCaptureDisabled(adminComponent, !disabled);
            return true;
        } catch (SecurityException e) {
            AppLogger.error(logTag3,
                    "SecurityException at allowScreenCapture: " + e.getMessage());
            return false;
        } catch (Exception e) {
            AppLogger.error(logTag3,
                    "Exception at allowScreenCapture: " + e.getMessage());
            return false;
        }
    }
    /**
     * Allow true clears DISALLOW_CONFIG_TETHERING and false adds it. Only SecurityException is
     * caught.
     */
    @Override
    public boolean allowTetheringConfig(final boolean allow, Util.InstanceType instanceType) throws NotSupportedException
    {
        try {
            if (allow) {
                devicePolicyManager.clearUserRestriction(adminComponent,
                        UserManager.DISALLOW_CONFIG_TETHERING);
            } else {
                devicePolicyManager.addUserRestriction(adminComponent,
                        UserManager.DISALLOW_CONFIG_TETHERING);
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.error(logTag3,
                    "SecurityException at allowWifi: " + e.getMessage());
            return false;
        }
    }
    /**
     * True clears DISALLOW_DEBUGGING_FEATURES and false adds it. Any Exception gives false.
     */
    @Override
    public boolean setTimeChangeDisabled(boolean disabled, Util.InstanceType instanceType)
    {
        try
        {
            if (disabled)
            {
                devicePolicyManager.clearUserRestriction(adminComponent,
                        UserManager.DISALLOW_DEBUGGING_FEATURES);
            }
            else
            {
                devicePolicyManager.addUserRestriction(adminComponent,
                        UserManager.DISALLOW_DEBUGGING_FEATURES);
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.error(logTag3,
                    "SecurityException at allowUsbDebuggingUsage: " + e.getMessage());
            return false;
        } catch (Exception e) {
            AppLogger.error(logTag3,
                    "Exception at allowUsbDebuggingUsage: " + e.getMessage());
            return false;
        }
    }
    /**
     * True clears DISALLOW_USB_FILE_TRANSFER and false adds it. Any Exception gives false.
     */
    @Override
    public boolean setCopyPasteDisabled(boolean disabled, Util.InstanceType instanceType)
    {
        try
        {
            if (disabled)
            {
                devicePolicyManager.clearUserRestriction(adminComponent,
                        UserManager.DISALLOW_USB_FILE_TRANSFER);
            }
            else
            {
                devicePolicyManager.addUserRestriction(adminComponent,
                        UserManager.DISALLOW_USB_FILE_TRANSFER);
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.error(logTag3,
                    "SecurityException at allowUsbUsage: " + e.getMessage());
            return false;
        } catch (Exception e) {
            AppLogger.error(logTag3,
                    "Exception at allowUsbUsage: " + e.getMessage());
            return false;
        }
    }
    /**
     * False adds DISALLOW_ADJUST_VOLUME and true clears it. The method is void, so a failure is
     * only logged.
     */
    @Override
    public void setSettingsLocked(boolean disabled, Util.InstanceType instanceType) throws NotSupportedException
    {
        try
        {
            if (!disabled)
            {
                devicePolicyManager.addUserRestriction(adminComponent,
                        UserManager.DISALLOW_ADJUST_VOLUME);
            }
            else
            {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_ADJUST_VOLUME);
            }
        } catch (SecurityException e) {
            AppLogger.error(logTag3,
                    "SecurityException at allowVolume: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.error(logTag3,
                    "Exception at allowVolume: " + e.getMessage());
        }
    }
    /**
     * Enables and unhides every package that systemAppChecker reports as a system app. The
     * stored flag is set to true only when every package succeeds.
     */
    @Override
    public boolean isSecurityLoggingEnabled(Util.InstanceType instanceType) throws NotSupportedException {
        // Obtained before any package is touched and used only for the setAppHidden call on each
        // system package.
        AppEnablerBase ame = DeviceManagerFactory.getInstance().getAppEnabler(context);
        PackageManager packageManager = context.getPackageManager();
        int installedApps;
        // The MATCH_* flags exist only from N onward, so older releases fall back to the default
        // query and rely on systemAppChecker alone to pick out system apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // System packages, including disabled and uninstalled ones
            installedApps = PackageManager.MATCH_SYSTEM_ONLY |
                    PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS |
                    PackageManager.MATCH_UNINSTALLED_PACKAGES |
                    PackageManager.MATCH_DISABLED_COMPONENTS |
                    PackageManager.GET_META_DATA;
        } else {
            installedApps = PackageManager.GET_META_DATA;
        }
        List<ApplicationInfo> allApps = packageManager.getInstalledApplications(installedApps);
        AppLogger.debug(logTag3,
                "Before System Apps Enabled: " + allApps);
        try {
            // At most the first 1000 entries are visited. Entries past that index are not
            // processed, yet the stored flag is still set to true afterwards.
            for (int i = 0; i < allApps.size() && i < 1000; i++) {
                ApplicationInfo appInfo = allApps.get(i);
                if (!systemAppChecker.isSystemApp(appInfo)){
                    continue;
                } else {
                    try {
                        AppLogger.info(logTag3,
                                "package enabling: " + appInfo.packageName);
                        // Each system package is enabled first and then unhidden. A failure in
                        // either step returns false at once, which leaves the packages already
                        // handled enabled and the stored flag unchanged.
                        devicePolicyManager.enableSystemApp(adminComponent, appInfo.packageName);
                        try {
                            ame.setAppHidden(appInfo.packageName,false);
                        } catch (Exception e) {
                            AppLogger.error(logTag3,
                                    "setApplicationEnabled: ", e);
                            return false;
                        }
                    } catch (Exception e) {
                        AppLogger.error(logTag3,
                                "setEnabledSystemApps: " + e.getMessage());
                        return false;
                    }
                }
            }
            // Queries the package list again with the same flags, only for the debug log.
            AppLogger.debug(logTag3, "After System Apps Enabled: "
                    + packageManager.getInstalledApplications(installedApps));
        } catch (SecurityException e) {
            // Reached only for a SecurityException thrown outside the per-package try, for example
            // from isSystemApp or the second query. The inner catch already handles every
            // Exception from enableSystemApp and setAppHidden.
            AppLogger.error(logTag3,
                    "SecurityException at getAllAppLastUsage ");
            return false;
        }
        // Written only after the loop finishes without an early return.
        policyStore.setSystemAppsEnabled(true);
        return true;
    }
    @Override
    public boolean setCellularDataDisabled(boolean disabled, Util.InstanceType instanceType)
    {
        try {
            // Passes the flag straight through without inverting it, so true makes automatic time
            // required.
            devicePolicyManager.setAutoTimeRequired(adminComponent, disabled);
            return true;
        } catch (SecurityException e) {
            AppLogger.error(logTag3,
                    "SecurityException at setAutomaticTime: " + e.getMessage());
            return false;
        } catch (Exception e) {
            AppLogger.error(logTag3,
                    "Exception at setAutomaticTime: " + e.getMessage());
            return false;
        }
    }
    /**
     * False adds DISALLOW_APPS_CONTROL and true clears it. The method is void, so a failure is
     * only logged.
     */
    @Override
    public void setSafeBootDisabled(boolean disabled, Util.InstanceType instanceType) throws NotSupportedException
    {
        try {
            if (!disabled) {
                devicePolicyManager.addUserRestriction(adminComponent,
                        UserManager.DISALLOW_APPS_CONTROL);
            } else {
                devicePolicyManager.clearUserRestriction(adminComponent,
                        UserManager.DISALLOW_APPS_CONTROL);
            }
        } catch (SecurityException e) {
            AppLogger.error(logTag3,
                    "SecurityException at allowAppControl: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.error(logTag3,
                    "Exception at allowAppControl: " + e.getMessage());
        }
    }
    /**
     * True clears DISALLOW_CONFIG_BLUETOOTH and false adds it. Only SecurityException is caught.
     */
    @Override
    public boolean setHomeButtonDisabled(boolean disabled, Util.InstanceType instanceType)
    {
        try {
            if (disabled)
            {
                devicePolicyManager.clearUserRestriction(adminComponent,
                        UserManager.DISALLOW_CONFIG_BLUETOOTH);
            }
            else
            {
                devicePolicyManager.addUserRestriction(adminComponent,
                        UserManager.DISALLOW_CONFIG_BLUETOOTH);
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.error(logTag3,
                    "SecurityException at allowBluetoothConfig: " + e.getMessage());
            return false;
        }
    }
    /**
     * Parses a JSON string of keyguard options and sets the keyguard disabled-features mask in a
     * single call. Null or empty text, or a missing or null "features" key, writes 0 and so
     * re-enables every keyguard feature. For
     * {"features":{"disableFingerprint":true,"disableSecureCamera":true}} the mask is
     * KEYGUARD_DISABLE_FINGERPRINT (32) | KEYGUARD_DISABLE_SECURE_CAMERA (2) = 34.
     */
    @Override
    public boolean setAppInstallBlocked(String enabled, Util.InstanceType instanceType) throws NotSupportedException
    {
        try
        {
            if (enabled == null || enabled.equals("")) {
                devicePolicyManager.setKeyguardDisabledFeatures(adminComponent, 0);
                return true;
            }
            JSONObject json = new JSONObject(enabled);
            if (!json.has("features") || json.isNull("features")) {
                devicePolicyManager.setKeyguardDisabledFeatures(adminComponent, 0);
                return true;
            }
            // getJSONObject throws JSONException when "features" is not an object, and the catch
            // then resets the mask to 0.
            JSONObject featuresJson = json.getJSONObject("features");
            // When disableFeaturesAll is true, every other key is ignored and the all-features
            // constant is written on its own.
            if (featuresJson.has("disableFeaturesAll") && featuresJson.getBoolean("disableFeaturesAll")) {
                devicePolicyManager.setKeyguardDisabledFeatures(adminComponent, DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_ALL);
                return true;
            }
            // The mask starts at 0 and each flag read below ORs in one bit, so keys that are false
            // or absent leave their bits clear.
            int disablingFeatures = 0;
            // A key counts only when it is present and true. A value that getBoolean cannot read
            // as a boolean throws JSONException.
            if (featuresJson.has("disableFingerprint") && featuresJson.getBoolean("disableFingerprint"))
            {
                disablingFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_FINGERPRINT;
            }
            // The face, iris and biometrics keys are read only on P and later; on older releases
            // they are ignored without any error.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (featuresJson.has("disableFace") && featuresJson.getBoolean("disableFace"))
                {
                    // Bit 7 (value 128) is set by a literal shift rather than a named constant;
                    // the iris key below likewise sets bit 8 (value 256).
                    disablingFeatures |= 1 << 7;
                }
                if (featuresJson.has("disableIris") && featuresJson.getBoolean("disableIris"))
                {
                    disablingFeatures |= 1 << 8;
                }
                if (featuresJson.has("disableBiometrics") && featuresJson.getBoolean("disableBiometrics"))
                {
                    disablingFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_BIOMETRICS;
                }
            }
            // disableRemoteInput takes effect only on N and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (featuresJson.has("disableRemoteInput") && featuresJson.getBoolean("disableRemoteInput"))
                {
                    disablingFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_REMOTE_INPUT;
                }
            }
            if (featuresJson.has("disableSecureCamera") && featuresJson.getBoolean("disableSecureCamera"))
            {
                disablingFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA;
            }
            if (featuresJson.has("disableSecureNotifications") && featuresJson.getBoolean("disableSecureNotifications"))
            {
                disablingFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_SECURE_NOTIFICATIONS;
            }
            if (featuresJson.has("disableTrustAgents") && featuresJson.getBoolean("disableTrustAgents"))
            {
                disablingFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS;
            }
            if (featuresJson.has("disableUnredactedNotifications") && featuresJson.getBoolean("disableUnredactedNotifications"))
            {
                disablingFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_UNREDACTED_NOTIFICATIONS;
            }
            // All the bits collected above are applied together, and if none were set this call
            // writes 0.
            devicePolicyManager.setKeyguardDisabledFeatures(adminComponent, disablingFeatures);
            return true;
        } catch (JSONException e) {
            // A parse failure resets the mask to 0 before returning false, because the bits
            // gathered so far are never applied.
            devicePolicyManager.setKeyguardDisabledFeatures(adminComponent, 0);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * False adds DISALLOW_CONFIG_CREDENTIALS and true clears it. The method is void, so a failure
     * is only logged.
     */
    @Override
    public void setVolumeButtonsDisabled(boolean disabled, Util.InstanceType instanceType) throws NotSupportedException
    {
        try
        {
            if (!disabled)
            {
                devicePolicyManager.addUserRestriction(adminComponent,
                            UserManager.DISALLOW_CONFIG_CREDENTIALS);
            }
            else
            {
                devicePolicyManager.clearUserRestriction(adminComponent,
                            UserManager.DISALLOW_CONFIG_CREDENTIALS);
            }
        } catch (SecurityException e) {
            AppLogger.error(logTag3,
                        "SecurityException at allowConfigCredentialCertificates: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.error(logTag3,
                        "Exception at allowConfigCredentialCertificates: " + e.getMessage());
        }
    }

    /**
     * Clears the recommended global proxy and the stored proxy JSON together, so the next
     * applyAppPolicy call finds nothing stored and applies whatever it receives. No exception is
     * caught here.
     */
    @Override
    public void setDeviceLocked(Util.InstanceType instanceType) {
        devicePolicyManager.setRecommendedGlobalProxy(adminComponent, null);
        policyStore.setProxyConfig(null);
    }


    /**
     * True clears DISALLOW_CONFIG_WIFI and false adds it. Only SecurityException is caught.
     */
    @Override
    public boolean setDeviceEncryptionRequired(boolean disable, Util.InstanceType instanceType)
    {

        try {
            if (disable) {

                devicePolicyManager.clearUserRestriction(adminComponent,
                        UserManager.DISALLOW_CONFIG_WIFI);
            } else {

                devicePolicyManager.addUserRestriction(adminComponent,
                        UserManager.DISALLOW_CONFIG_WIFI);
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.error(logTag3,
                    "SecurityException at allowWifi: " + e.getMessage());
            return false;
        }
    }

    /**
     * Hands the package names to childManager. A NotSupportedException from it is only logged.
     */
    @Override
    public void setKioskPackages(String... pkgs) {
        try {
            childManager.applyKioskPackages(pkgs);
        } catch (NotSupportedException e) {
            AppLogger.error(logTag3,
                    "Not Supported Exception at allowConfigCredentials: " + e.getMessage());
        }
    }

    /**
     * False adds DISALLOW_CROSS_PROFILE_COPY_PASTE and true clears it. Any Exception gives false.
     */
    @Override
    public boolean setMockLocationDisabled(boolean disable, Util.InstanceType instanceType) throws NotSupportedException
    {
        try
        {
            if (!disable) {
                devicePolicyManager.addUserRestriction(adminComponent,
                        UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE);
            }
            else
            {
                devicePolicyManager.clearUserRestriction(adminComponent,
                        UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE);
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.error(logTag3,
                    "SecurityException at crossProfileCopyPaste: " + e.getMessage());
            return false;
        } catch (Exception e) {
            AppLogger.error(logTag3,
                    "Exception at crossProfileCopyPaste: " + e.getMessage());
            return false;
        }
    }

    /**
     * True clears DISALLOW_FACTORY_RESET and false adds it. Any Exception gives false.
     */
    @Override
    public boolean setLauncherLocked(boolean disable, Util.InstanceType instanceType) {
        try
        {
            if (disable)
            {
                devicePolicyManager.clearUserRestriction(adminComponent,
                        UserManager.DISALLOW_FACTORY_RESET);
            }
            else
            {
                devicePolicyManager.addUserRestriction(adminComponent,
                        UserManager.DISALLOW_FACTORY_RESET);
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.error(logTag3,
                    "SecurityException at allowFactoryReset: " + e.getMessage());
            return false;
        } catch (Exception e) {
            AppLogger.error(logTag3,
                    "Exception at allowFactoryReset: " + e.getMessage());
            return false;
        }
    }

    /**
     * Sets a global proxy from JSON in one of two modes chosen by "proxyType", which defaults to
     * "Manual" when the key is missing; any other value does nothing. The JSON is stored only
     * after setRecommendedGlobalProxy returns, so a failed attempt is tried again on the next
     * call. Every exception, including those from malformed input, is logged as a warning and
     * never thrown.
     */
    @Override
    public void applyAppPolicy(JSONObject json, Util.InstanceType instanceType)
    {
        try {
            // No need to set if it's the same policy
            JSONObject storedJson = policyStore.getProxyConfig();
            // Returns early when the serialized JSON matches the stored JSON exactly. A null json
            // returns here only when something is stored; when nothing is stored, json.optString
            // below throws NullPointerException, which the generic catch logs.
            if (storedJson != null) {
                if (json == null) {
                    return;
                }
                if (storedJson.toString().equals(json.toString())) {
                    return;
                }
            }
            String proxyType = json.optString("proxyType", "Manual");
            if (proxyType.equals("Manual")) {
                // The bypass list always starts with the host of policyStore.getProxyUrl(). new
                // URL throws MalformedURLException if that value is null or invalid, which aborts
                // the whole call through the generic catch.
                List<String> validHosts = new ArrayList<String>();
                String srvUrl = policyStore.getProxyUrl();
                URL url = new URL(srvUrl);
                validHosts.add(url.getHost());
                if (json.has("exclusionList")) {
                    // optJSONObject gives null when exclusionList is not an object; exclusion.has
                    // then throws, and nothing is applied.
                    JSONObject exclusion = json.optJSONObject("exclusionList");
                    if (exclusion.has("excludedURLs")) {
                        JSONArray exList = exclusion.getJSONArray("excludedURLs");
                        for (int k = 0; k < exList.length(); k++) {
                            // Each entry is cast to String, so a non-string entry throws
                            // ClassCastException and aborts the call.
                            validHosts.add((String)exList.get(k));
                        }
                    }
                    if (exclusion.has("excludedIPs")) {
                        JSONArray exList = exclusion.getJSONArray("excludedIPs");
                        for (int k = 0; k < exList.length(); k++) {
                            validHosts.add((String)exList.get(k));
                        }
                    }
                }

                // Host and port are both required, and port is read as text and parsed. For Host
                // H, port "3128" and excludedURLs [A], with stored URL host S, the proxy is H:3128
                // and it bypasses [S, A]. A port that is not a number throws
                // NumberFormatException.
                ProxyInfo proxyini = ProxyInfo.buildDirectProxy(
                        json.getString("Host"),
                        Integer.parseInt(json.getString("port")),
                        validHosts
                );
                devicePolicyManager.setRecommendedGlobalProxy(adminComponent, proxyini);
                policyStore.setProxyConfig(json);
            } else if (proxyType.equals("Auto")) {
                // Auto mode needs a non-empty proxyPACURL; without one, nothing is applied and
                // nothing is stored.
                String pacUrl = json.optString("proxyPACURL", "");
                if (!pacUrl.equals("")) {
                    ProxyInfo proxyini = ProxyInfo.buildPacProxy(Uri.parse(pacUrl));
                    devicePolicyManager.setRecommendedGlobalProxy(adminComponent, proxyini);
                    policyStore.setProxyConfig(json);
                }
            }
        } catch (SecurityException e) {
            AppLogger.warn(logTag3, "Caught exception while setting global proxy: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.warn(logTag3, "Caught exception while setting JSON global proxy: " + e.getMessage());
        }
    }
    /**
     * Uses the CHILD DevicePolicyManager from Util. Set true clears DISALLOW_UNMUTE_MICROPHONE and
     * false adds it, and any Exception gives false.
     */
    @Override
    public boolean setSilentMode(boolean set, Util.InstanceType instanceType)
    {
        try
        {
            if (set)
            {
                Util.getDevicePolicyManagerInstance(context,
                        Util.InstanceType.CHILD).clearUserRestriction(adminComponent,
                        UserManager.DISALLOW_UNMUTE_MICROPHONE);
            }
            else
            {
                Util.getDevicePolicyManagerInstance(context,
                        Util.InstanceType.CHILD).addUserRestriction(adminComponent,
                        UserManager.DISALLOW_UNMUTE_MICROPHONE);
            }
            return true;
        } catch (Exception e) {
            AppLogger.error(logTag3, "Exception at allowMicrophone " + e.getMessage());
            return false;
        }
    }

    @Override
    public void setBlockedUrls(List<String> urls, Util.InstanceType instanceType) throws NotSupportedException
    {
        settingsHelper.applyBlockedUrls(urls);
    }
    /**
     * Registers componentName as the persistent preferred handler for intents that match
     * intentFilter. No exception is caught here.
     */
    @Override
    public void addPreferredActivity(IntentFilter intentFilter, ComponentName componentName) {
        devicePolicyManager.addPersistentPreferredActivity(adminComponent, intentFilter, componentName);
    }
    @Override
    public void setDeviceOwnerName(String name, Util.InstanceType instanceType){
        settingsHelper.applyDeviceOwnerName(name);
    }
    /**
     * Treats s as a package name and removes every persistent preferred activity registered for
     * it, which undoes addPreferredActivity entries for that package.
     */
    @Override
    public void setDeviceName(String s) throws NotSupportedException
    {
        devicePolicyManager.clearPackagePersistentPreferredActivities(adminComponent,s);
    }
}
