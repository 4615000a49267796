/*
 * Applies device-admin settings for API 30 by routing each call on Util.InstanceType. For PARENT,
 * most methods add or clear one UserManager restriction, or make one other DevicePolicyManager
 * call, through the manager that Util.getDevicePolicyManagerInstance returns; other types go to
 * DeviceRestrictionPolicy. Some methods throw NotSupportedException for one instance type instead.
 * Two methods parse JSON strings: one into a SystemUpdatePolicy, the other into a keyguard
 * disabled-features bitmask. The manager calls use the inherited context and adminComponent, and
 * most boolean results are false only when an exception was caught and logged.
 */
package app.devicepolicy;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.R)
public class Api30DevicePolicy extends DeviceRestrictionPolicy {
    /**
     * Log tag passed to every AppLogger call in this class.
     */
    private String tag3 = Api30DevicePolicy.class.getSimpleName();

    public Api30DevicePolicy(Context context) {
        super(context);
    }

    /**
     * Handles only PARENT. enable=true clears DISALLOW_CONFIG_MOBILE_NETWORKS on the parent
     * manager and false adds it, so true means the restriction is lifted. Any exception is logged
     * and turned into false.
     */
    @Override
    public boolean setMobileNetworkDisabled(boolean enable, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType != Util.InstanceType.PARENT)
            throw new NotSupportedException();

        try {
            if (enable)
                Util.getDevicePolicyManagerInstance(context, Util.InstanceType.PARENT).clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS);
            else
                Util.getDevicePolicyManagerInstance(context, Util.InstanceType.PARENT).addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS);
            return true;
        } catch (Exception e) {
            AppLogger.log(tag3, "Exception at allowMobileNetworkNew: " + e.getMessage());
            return false;
        }
    }

    /**
     * PARENT is rejected here; every other instance type goes to the superclass unchanged.
     */
    @Override
    public void setUsbDisabled(boolean enable, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.PARENT)
            throw new NotSupportedException();
        super.setUsbDisabled(enable, instanceType);
    }

    /**
     * Accepts only PARENT but applies the update policy through the CHILD manager. The input is
     * JSON such as {"type":"windowed","windowedTimeInterval":"{\"start\":60,\"end\":180}"}. The
     * result is true once a policy is set, cleared or left as it was, and false only after a
     * JSONException.
     */
    @Override
    public boolean isPackageBlocked(String updatePolicy, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType != Util.InstanceType.PARENT)
            throw new NotSupportedException();

        // Starts true and is set false when the current policy already matches the request, which
        // skips a redundant setSystemUpdatePolicy call.
        boolean enable = true;
        DevicePolicyManager manager = Util.getDevicePolicyManagerInstance(context,Util.InstanceType.CHILD);
        try {
            if (updatePolicy == null) {
                // A null string removes any system update policy.
                manager.setSystemUpdatePolicy(adminComponent, null);
                return true;
            } else {
                JSONObject o = new JSONObject(updatePolicy);
                // A missing "type" falls back to "none", which reaches the default case and clears
                // the policy.
                String updatetype = o.optString("type","none");
                // Null when no policy is set, which is why each case checks for null before
                // comparing types.
                SystemUpdatePolicy systemUpdatePolicy = manager.getSystemUpdatePolicy();
                SystemUpdatePolicy newPolicy;
                // The new policy is only applied when it differs from the current one
                switch (updatetype) {
                    case "automatic":
                        newPolicy = SystemUpdatePolicy.createAutomaticInstallPolicy();
                        if(systemUpdatePolicy!=null)
                            if(systemUpdatePolicy.getPolicyType() == SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC)
                                enable = false;
                        break;
                    case "windowed":
                        // getString throws JSONException when the key is missing, and that path
                        // returns false. The value is itself a JSON string, so it is parsed a
                        // second time.
                        String timeinterval = o.getString("windowedTimeInterval");
                        JSONObject timeintervalobject = new JSONObject(timeinterval);
                        // The values are minutes since midnight, so the defaults 0 and 120 give a
                        // window from 00:00 to 02:00. The framework rejects values outside 0–1439
                        // with IllegalArgumentException, which the JSONException handler here does
                        // not catch.
                        int timeintervalstart = timeintervalobject.optInt("start",0);
                        int timeintervalend = timeintervalobject.optInt("end",120);
                        newPolicy = SystemUpdatePolicy.createWindowedInstallPolicy(timeintervalstart, timeintervalend);
                        // A windowed policy counts as unchanged only when type, start and end all
                        // match. A current 0–120 against a requested 0–120 skips the write, while
                        // a requested 60–120 writes again.
                        if(systemUpdatePolicy!=null)
                            if(systemUpdatePolicy.getPolicyType() == SystemUpdatePolicy.TYPE_INSTALL_WINDOWED &&
                                    systemUpdatePolicy.getInstallWindowStart() == timeintervalstart &&
                                    systemUpdatePolicy.getInstallWindowEnd() == timeintervalend)
                                enable = false;
                        break;
                    case "postponed":
                        newPolicy = SystemUpdatePolicy.createPostponeInstallPolicy();
                        if(systemUpdatePolicy!=null)
                            if(systemUpdatePolicy.getPolicyType() == SystemUpdatePolicy.TYPE_POSTPONE)
                                enable = false;
                        break;
                    // Any other type string, "none" included, clears the policy just as a null
                    // input does.
                    default:
                        manager.setSystemUpdatePolicy(adminComponent, null);
                        return true;
                }

                if(enable)
                    manager.setSystemUpdatePolicy(adminComponent, newPolicy);
                return true;
            }
        } catch (JSONException e) {
            // The failure goes to the stack trace rather than AppLogger and falls through to the
            // final return false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * For PARENT the string is passed to setTimeZone on the CHILD manager. Below API P nothing is
     * done and no error is raised. Other instance types go to the superclass.
     */
    @Override
    public void setDefaultLauncher(String timezoneid, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.PARENT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                Util.getDevicePolicyManagerInstance(context, Util.InstanceType.CHILD).setTimeZone(adminComponent, timezoneid);

        } else {
            super.setDefaultLauncher(timezoneid, instanceType);
        }
    }

    /**
     * For PARENT this toggles DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY through the CHILD manager;
     * enable=true clears it. SecurityException and other exceptions are logged under separate
     * messages, and both return false.
     */
    @Override
    public boolean setSdCardDisabled(boolean enable, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.PARENT) {
            try {
                if (enable)
                    Util.getDevicePolicyManagerInstance(context,Util.InstanceType.CHILD).clearUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY);
                else
                    Util.getDevicePolicyManagerInstance(context, Util.InstanceType.CHILD).addUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY);
                return true;
            } catch (SecurityException e) {
                AppLogger.log(tag3, "SecurityException at allowNonGooglePlayApps: " + e.getMessage());
                return false;
            } catch (Exception e) {
                AppLogger.log(tag3, "Exception at allowNonGooglePlayApps: " + e.getMessage());
                return false;
            }
        } else
            return super.setSdCardDisabled(enable, instanceType);
    }

    /**
     * For PARENT, enable=false adds DISALLOW_OUTGOING_BEAM on the parent manager and true clears
     * it. Failures are logged and return false.
     */
    @Override
    public boolean setLocationDisabled(boolean enable, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.PARENT) {
            try {
                if (!enable)
                    Util.getDevicePolicyManagerInstance(context, Util.InstanceType.PARENT).addUserRestriction(adminComponent, UserManager.DISALLOW_OUTGOING_BEAM);
                else
                    Util.getDevicePolicyManagerInstance(context, Util.InstanceType.PARENT).clearUserRestriction(adminComponent, UserManager.DISALLOW_OUTGOING_BEAM);
                return true;
            } catch (SecurityException e) {
                AppLogger.log(tag3, "SecurityException at allowOutgoingBeam: " + e.getMessage());
                return false;
            } catch (Exception e) {
                AppLogger.log(tag3, "Exception at allowOutgoingBeam: " + e.getMessage());
                return false;
            }
        } else
            return super.setLocationDisabled(enable, instanceType);
    }

    /**
     * For PARENT, enable=true clears DISALLOW_OUTGOING_CALLS and false adds it. Only
     * SecurityException is caught, so other runtime exceptions reach the caller.
     */
    @Override
    public boolean setVpnDisabled(boolean enable, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.PARENT) {
            try {
                if (enable)
                    Util.getDevicePolicyManagerInstance(context, Util.InstanceType.PARENT).clearUserRestriction(adminComponent, UserManager.DISALLOW_OUTGOING_CALLS);
                else
                    Util.getDevicePolicyManagerInstance(context, Util.InstanceType.PARENT).addUserRestriction(adminComponent, UserManager.DISALLOW_OUTGOING_CALLS);
                return true;
            } catch (SecurityException e) {
                AppLogger.log(tag3, "SecurityException at allowOutgoingCalls: " + e.getMessage());
                return false;
            }
        } else
            return super.setVpnDisabled(enable, instanceType);
    }

    /**
     * PARENT is rejected; other types are handled by the superclass.
     */
    @Override
    public boolean setBluetoothDisabled(boolean enable, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.PARENT)
            throw new NotSupportedException();
        else
            return super.setBluetoothDisabled(enable, instanceType);
    }

    /**
     * For PARENT this sets screen capture disabled to the inverse of the flag, so disabled=true
     * enables screen capture on the parent manager.
     */
    @Override
    public boolean setTetheringDisabled(boolean disabled, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.PARENT) {
            try {
                Util.getDevicePolicyManagerInstance(context, Util.InstanceType.PARENT).setScreenCaptureDisabled(adminComponent, !disabled);
                return true;
            } catch (SecurityException e) {
                AppLogger.log(tag3, "SecurityException at allowScreenCapture: " + e.getMessage());
                return false;
            } catch (Exception e) {
                AppLogger.log(tag3, "Exception at allowScreenCapture: " + e.getMessage());
                return false;
            }
        } else
            return super.setTetheringDisabled(disabled, instanceType);
    }

    /**
     * For PARENT, a true flag clears DISALLOW_CONFIG_TETHERING and false adds it. Exceptions are
     * logged and return false.
     */
    @Override
    public boolean setTetheringEnabled(boolean disabled, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.PARENT) {
            try {
                if (disabled)
                    Util.getDevicePolicyManagerInstance(context, Util.InstanceType.PARENT).clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_TETHERING);
                else
                    Util.getDevicePolicyManagerInstance(context, Util.InstanceType.PARENT).addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_TETHERING);
                return true;
            } catch (SecurityException e) {
                AppLogger.log(tag3, "SecurityException at allowTethering: " + e.getMessage());
                return false;
            } catch (Exception e) {
                AppLogger.log(tag3, "Exception at allowTethering: " + e.getMessage());
                return false;
            }
        } else
            return super.setTetheringEnabled(disabled, instanceType);
    }

    /**
     * For PARENT, enable=true clears DISALLOW_DEBUGGING_FEATURES. There is no try block, so any
     * exception from the manager reaches the caller; otherwise the result is always true.
     */
    @Override
    public boolean setTimeChangeDisabled(boolean enable, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.PARENT) {
            if (enable)
                Util.getDevicePolicyManagerInstance(context, Util.InstanceType.PARENT).clearUserRestriction(adminComponent, UserManager.DISALLOW_DEBUGGING_FEATURES);
            else
                Util.getDevicePolicyManagerInstance(context, Util.InstanceType.PARENT).addUserRestriction(adminComponent, UserManager.DISALLOW_DEBUGGING_FEATURES);
            return true;
        } else
            return super.setTimeChangeDisabled(enable, instanceType);

    }

    /**
     * For PARENT, allow=true clears DISALLOW_USB_FILE_TRANSFER and false adds it. Failures are
     * logged and return false.
     */
    @Override
    public boolean setCopyPasteDisabled(boolean allow, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.PARENT) {
            try {
                if (allow)
                    Util.getDevicePolicyManagerInstance(context, Util.InstanceType.PARENT).clearUserRestriction(adminComponent, UserManager.DISALLOW_USB_FILE_TRANSFER);
                else
                    Util.getDevicePolicyManagerInstance(context, Util.InstanceType.PARENT).addUserRestriction(adminComponent, UserManager.DISALLOW_USB_FILE_TRANSFER);
                return true;
            } catch (SecurityException e) {
                AppLogger.log(tag3, "SecurityException at allowUsbUsage: " + e.getMessage());
                return false;
            } catch (Exception e) {
                AppLogger.log(tag3, "Exception at allowUsbUsage: " + e.getMessage());
                return false;
            }
        } else
            return super.setCopyPasteDisabled(allow, instanceType);
    }

    /**
     * PARENT is rejected; the query is answered by the superclass for other types.
     */
    @Override
    public boolean isSecurityLoggingEnabled(Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.PARENT)
            throw new NotSupportedException();
        else
            return super.isSecurityLoggingEnabled(instanceType);
    }

    /**
     * Inside this branch instanceType is PARENT, so the parent manager is used. allow=false adds
     * DISALLOW_BLUETOOTH_SHARING. Exceptions are not caught.
     */
    @Override
    public boolean setDataRoamingDisabled(boolean allow, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.PARENT) {
            if (!allow)
                Util.getDevicePolicyManagerInstance(context, instanceType).addUserRestriction(adminComponent, UserManager.DISALLOW_BLUETOOTH_SHARING);
            else
                Util.getDevicePolicyManagerInstance(context, instanceType).clearUserRestriction(adminComponent, UserManager.DISALLOW_BLUETOOTH_SHARING);
            return true;
        } else
            return super.setDataRoamingDisabled(allow, instanceType);
    }

    /**
     * PARENT is rejected; other types delegate the URL list to the superclass.
     */
    @Override
    public void setBlockedUrls(List<String> urls, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.PARENT)
            throw new NotSupportedException();
        else
            super.setBlockedUrls(urls, instanceType);
    }

    /**
     * PARENT is rejected; other types delegate the name to the superclass.
     */
    @Override
    public void setDeviceOwnerName(String orgName, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.PARENT)
            throw new NotSupportedException();
        else
            super.setDeviceOwnerName(orgName, instanceType);
    }

    /**
     * Only PARENT is handled; every other type throws. Without adminSettings, disable=false adds
     * DISALLOW_AIRPLANE_MODE and true clears it; otherwise the call is forwarded to adminSettings.
     * Exceptions are only logged, so the caller gets no failure signal.
     */
    @Override
    public void setKeyguardDisabled(boolean disable, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.PARENT) {
            try {
                if (this.adminSettings == null) {
                    if (!disable)
                        Util.getDevicePolicyManagerInstance(context, Util.InstanceType.PARENT).addUserRestriction(adminComponent, UserManager.DISALLOW_AIRPLANE_MODE);
                    else
                        Util.getDevicePolicyManagerInstance(context, Util.InstanceType.PARENT).clearUserRestriction(adminComponent, UserManager.DISALLOW_AIRPLANE_MODE);
                } else {
                    this.adminSettings.setKeyguardDisabled(disable, instanceType);
                }
            } catch (Exception e) {
                AppLogger.log(tag3, "Exception at allowAirplaneMode: " + e.getMessage());
            }
            // Returning here keeps the handled PARENT case from falling through to the throw
            // below.
            return;
        }

        throw new NotSupportedException();
    }

    /**
     * PARENT is rejected; other types pass the timeout to the superclass.
     */
    @Override
    public boolean setLockScreenTimeout(Integer timeout, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.PARENT)
            throw new NotSupportedException();
        else
            return super.setLockScreenTimeout(timeout, instanceType);
    }

    /**
     * Unlike most methods here, this branch handles CHILD. disabled=true adds
     * DISALLOW_SHARING_ADMIN_CONFIGURED_WIFI on the child manager. Only SecurityException is
     * caught and turned into false.
     */
    @Override
    public boolean setAdminWifiSharingDisallowed(boolean disabled, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.CHILD) {
            try {
                if (disabled)
                    Util.getDevicePolicyManagerInstance(context, Util.InstanceType.CHILD).addUserRestriction(adminComponent, UserManager.DISALLOW_SHARING_ADMIN_CONFIGURED_WIFI);
                else
                    Util.getDevicePolicyManagerInstance(context, Util.InstanceType.CHILD).clearUserRestriction(adminComponent, UserManager.DISALLOW_SHARING_ADMIN_CONFIGURED_WIFI);
                return true;
            } catch (SecurityException e) {
                AppLogger.log(tag3, "SecurityException at setDisallowSharingWifi: " + e.getMessage());
                return false;
            }
        } else
            return super.setAdminWifiSharingDisallowed(disabled, instanceType);
    }

    /**
     * Handles only CHILD and throws for everything else. allow=false adds DISALLOW_APPS_CONTROL on
     * the child manager and true clears it. Errors are logged but not reported to the caller.
     */
    @Override
    public void setSafeBootDisabled(boolean allow, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.CHILD) {
            try {
                if (!allow)
                    Util.getDevicePolicyManagerInstance(context, Util.InstanceType.CHILD).addUserRestriction(adminComponent, UserManager.DISALLOW_APPS_CONTROL);
                else
                    Util.getDevicePolicyManagerInstance(context, Util.InstanceType.CHILD).clearUserRestriction(adminComponent, UserManager.DISALLOW_APPS_CONTROL);
            } catch (SecurityException e) {
                AppLogger.log(tag3, "SecurityException at allowAppControl: " + e.getMessage());
            } catch (Exception e) {
                AppLogger.log(tag3, "Exception at allowAppControl: " + e.getMessage());
            }
        } else
            throw new NotSupportedException();
    }

    /**
     * On API R and above the array is passed on to the object that
     * DeviceManagerFactory.createSensorManager returns. Below R the call does nothing.
     */
    @Override
    public void setWhitelistedApps(JSONArray whitelistedapps) throws NotSupportedException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            DeviceManagerFactory.getInstance().createSensorManager(context).setWhitelistedApps(whitelistedapps);
    }

    /**
     * For PARENT, allow=false adds DISALLOW_CONFIG_BLUETOOTH and true clears it. Exceptions are
     * not caught.
     */
    @Override
    public boolean setHomeButtonDisabled(boolean allow, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.PARENT) {
            if (!allow)
                Util.getDevicePolicyManagerInstance(context, Util.InstanceType.PARENT).addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_BLUETOOTH);
            else
                Util.getDevicePolicyManagerInstance(context, Util.InstanceType.PARENT).clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_BLUETOOTH);
            return true;
        } else
            return super.setHomeButtonDisabled(allow, instanceType);
    }

    /**
     * For PARENT this parses JSON into keyguard disabled-features flags on the parent manager. A
     * null or empty string, or a missing or null "features", sets NONE. "disableFeaturesAll":true
     * sets ALL and ignores the other keys. For example
     * {"features":{"disableFingerprint":true,"disableSecureCamera":true}} yields
     * FINGERPRINT|SECURE_CAMERA.
     */
    @Override
    public boolean setAppInstallBlocked(String keyguardFeatures, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.PARENT) {
            DevicePolicyManager manager = Util.getDevicePolicyManagerInstance(context, Util.InstanceType.PARENT);
            try {
                if (keyguardFeatures == null || keyguardFeatures.equals("")) {
                    manager.setKeyguardDisabledFeatures(adminComponent, DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_NONE);
                    return true;
                } else {
                    JSONObject devicePolicy = new JSONObject(keyguardFeatures);
                    if (!devicePolicy.has("features") || devicePolicy.isNull("features")) {
                        manager.setKeyguardDisabledFeatures(adminComponent, DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_NONE);
                        return true;
                    } else {
                        JSONObject features = devicePolicy.getJSONObject("features");

                        // Checked before any single flag, so ALL takes precedence over any
                        // combination of individual keys.
                        if (features.has("disableFeaturesAll") && features.getBoolean("disableFeaturesAll")) {
                            manager.setKeyguardDisabledFeatures(adminComponent, DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_ALL);
                            return true;
                        }

                        // Starts at NONE so that each true key ORs in its own bit. Keys that are
                        // false or absent add nothing, and an object with none of them still
                        // writes NONE.
                        int kgFeatures = DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_NONE;
                        // getBoolean throws JSONException for a value that is not a boolean or the
                        // string "true" or "false", which sends control to the reset below.
                        if (features.has("disableFingerprint") && features.getBoolean("disableFingerprint"))
                            kgFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_FINGERPRINT;

                        if (features.has("disableFace") && features.getBoolean("disableFace"))
                            kgFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_FACE;

                        if (features.has("disableIris") && features.getBoolean("disableIris"))
                            kgFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_IRIS;

                        if (features.has("disableBiometrics") && features.getBoolean("disableBiometrics"))
                            kgFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_BIOMETRICS;

                        if (features.has("disableRemoteInput") && features.getBoolean("disableRemoteInput"))
                            kgFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_REMOTE_INPUT;

                        if (features.has("disableSecureCamera") && features.getBoolean("disableSecureCamera"))
                            kgFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA;

                        if (features.has("disableSecureNotifications") && features.getBoolean("disableSecureNotifications"))
                            kgFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_SECURE_NOTIFICATIONS;

                        if (features.has("disableTrustAgents") && features.getBoolean("disableTrustAgents"))
                            kgFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS;

                        if (features.has("disableUnredactedNotifications") && features.getBoolean("disableUnredactedNotifications"))
                            kgFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_UNREDACTED_NOTIFICATIONS;

                        // A single write replaces whatever keyguard flags this admin had set
                        // before.
                        manager.setKeyguardDisabledFeatures(adminComponent, kgFeatures);
                        return true;
                    }
                }
            } catch (JSONException e) {
                // On any parse error the keyguard features are reset to NONE before returning
                // false, so an earlier setting does not survive bad input.
                manager.setKeyguardDisabledFeatures(adminComponent, DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_NONE);
                e.printStackTrace();
                return false;
            }
        } else
            return super.setAppInstallBlocked(keyguardFeatures, instanceType);
    }

    /**
     * Handles only CHILD. enable=false adds DISALLOW_CONFIG_CREDENTIALS on the child manager and
     * true clears it. Errors are logged and swallowed.
     */
    @Override
    public void setVolumeButtonsDisabled(boolean enable, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.CHILD) {
            try {
                if (!enable)
                    Util.getDevicePolicyManagerInstance(context, Util.InstanceType.CHILD).addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_CREDENTIALS);
                else
                    Util.getDevicePolicyManagerInstance(context, Util.InstanceType.CHILD).clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_CREDENTIALS);
            } catch (SecurityException e) {
                AppLogger.log(tag3, "SecurityException at allowConfigCredentialCertificates: " + e.getMessage());
            } catch (Exception e) {
                AppLogger.log(tag3, "Exception at allowConfigCredentialCertificates: " + e.getMessage());
            }
        } else
            throw new NotSupportedException();
    }


    /**
     * For PARENT, enable=true clears DISALLOW_CONFIG_WIFI and false adds it. Only
     * SecurityException is caught and turned into false.
     */
    @Override
    public boolean setDeviceEncryptionRequired(boolean enable, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.PARENT) {
            try {
                if (enable)
                    Util.getDevicePolicyManagerInstance(context, Util.InstanceType.PARENT).clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_WIFI);
                else
                    Util.getDevicePolicyManagerInstance(context, Util.InstanceType.PARENT).addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_WIFI);
                return true;
            } catch (SecurityException e) {
                AppLogger.log(tag3, "SecurityException at allowWifi: " + e.getMessage());
                return false;
            }
        } else
            return super.setDeviceEncryptionRequired(enable, instanceType);
    }

    /**
     * For PARENT, a true flag clears DISALLOW_DATA_ROAMING and false adds it. Exceptions are not
     * caught here.
     */
    @Override
    public void setCameraLocked(boolean isCameraLocked, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.PARENT) {
            if (isCameraLocked)
                Util.getDevicePolicyManagerInstance(context, Util.InstanceType.PARENT).clearUserRestriction(adminComponent, UserManager.DISALLOW_DATA_ROAMING);
            else
                Util.getDevicePolicyManagerInstance(context, Util.InstanceType.PARENT).addUserRestriction(adminComponent, UserManager.DISALLOW_DATA_ROAMING);
        } else {
            super.setCameraLocked(isCameraLocked, instanceType);
        }
    }

    /**
     * For PARENT, allow=true clears DISALLOW_SAFE_BOOT and false adds it. Any exception is logged
     * and returns false.
     */
    @Override
    public boolean setVoiceDisabled(boolean allow, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.PARENT) {
            try {
                if (allow)
                    Util.getDevicePolicyManagerInstance(context, Util.InstanceType.PARENT).clearUserRestriction(adminComponent, UserManager.DISALLOW_SAFE_BOOT);
                else
                    Util.getDevicePolicyManagerInstance(context, Util.InstanceType.PARENT).addUserRestriction(adminComponent, UserManager.DISALLOW_SAFE_BOOT);
                return true;
            } catch (SecurityException e) {
                AppLogger.log(tag3, "SecurityException at allowFirmwareRecovery: " + e.getMessage());
                return false;
            } catch (Exception e) {
                AppLogger.log(tag3, "Exception at allowFirmwareRecovery: " + e.getMessage());
                return false;
            }
        } else
            return super.setVoiceDisabled(allow, instanceType);
    }

    /**
     * PARENT is rejected; other types pass the package list to the superclass.
     */
    @Override
    public boolean setSystemAppsHidden(List<String> packages, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.PARENT) {
            throw new NotSupportedException();
        } else
            return super.setSystemAppsHidden(packages, instanceType);
    }


}
