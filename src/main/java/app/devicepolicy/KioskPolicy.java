/*
 * Runs a lock-task kiosk and several device-owner settings through the Android
 * DevicePolicyManager. The kiosk policy JSON is kept in policyStore: setHostname saves it and
 * opens the kiosk screen, the refresh and reopen paths read it back, and resetKiosk and the clear
 * paths tear the kiosk down and may blank the saved text. Lock-task state LOCKED, read by
 * isDeviceAdminActive, is the test for a running kiosk throughout, and the lock and refresh paths
 * act only when getPelleTiaState() returns "-1". Other overrides set the system update policy, the
 * runtime permission policy, the safe-boot restriction and permission grant states.
 */
package app.devicepolicy;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.Context;
import android.os.UserManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.services.AlwaysRunningService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.policy2.PolicyManager;

@TargetApi(23)
public class KioskPolicy extends GenericRestrictions {
    private String logTag4=KioskPolicy.class.getSimpleName();

    public KioskPolicy(Context context) {
        super(context);
    }

    /**
     * Tears the kiosk down: it resets the kiosk packages, optionally blanks the saved policy, then
     * disables the kiosk activity and opens the kiosk-disabled screen. The refresh path passes
     * false so that setHostname can reopen from the saved policy afterwards, while
     * reportComplianceStatus passes true.
     */
    private void resetKiosk(boolean setPolicyJson) {
        ActivityLauncher activityLauncher = new ActivityLauncher();
        setKioskPackages();
        if (setPolicyJson)
            policyStore.setKioskPolicy("");
        activityLauncher.disableKioskActivity(context);
        activityLauncher.openKioskDisable(context);
    }

    /**
     * Returns true when the saved policy differs from kioskJson. It also returns true when the
     * saved text is not valid JSON, so a broken saved value leads to the kiosk being reapplied
     * rather than skipped.
     */
    private boolean isPolicyUnchanged(JSONObject kioskJson) {
        try {
            String kioskPolicy = policyStore.getKioskPolicy();
            return !Util.jsonObjectsEqual(new JSONObject(kioskPolicy), kioskJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean isPackageBlocked(String policy, Util.InstanceType type) throws NotSupportedException {
        try {
            // A null policy clears any system update policy and reports success.
            if (policy == null) {
                devicePolicyManager.setSystemUpdatePolicy(adminComponent, null);
                return true;
            }
            JSONObject json = new JSONObject(policy);
            // A missing or unknown "type" falls to the default branch, which also clears the
            // policy.
            String policyType = json.optString("type", "none");
            SystemUpdatePolicy systemUpdatePolicy;
            boolean updatePolicy;
            SystemUpdatePolicy currentUpdatePolicy = devicePolicyManager.getSystemUpdatePolicy();
            // With no current policy the new one is always set. Otherwise each branch compares
            // against the current policy, so an unchanged policy is not rewritten.
            updatePolicy = currentUpdatePolicy == null;
            switch (policyType) {
                case "automatic":
                    systemUpdatePolicy = SystemUpdatePolicy.createAutomaticInstallPolicy();
                    if (currentUpdatePolicy != null)
                        updatePolicy = currentUpdatePolicy.getPolicyType() != SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC;
                    break;
                case "windowed":
                    // The interval is a JSON object stored as a string, so it is read with
                    // getString and parsed again. A missing key throws JSONException, and the
                    // method then returns false.
                    String windowedTimeInterval = json.getString("windowedTimeInterval");
                    JSONObject window = new JSONObject(windowedTimeInterval);
                    // Start and end are minutes after midnight, as SystemUpdatePolicy defines
                    // them, and the defaults give a window from midnight to 2 am. Example:
                    // {"start":60,"end":180} against a current windowed 60 to 180 policy leaves
                    // updatePolicy false, so nothing is set.
                    int start = window.optInt("start", 0);
                    int end = window.optInt("end", 120);
                    systemUpdatePolicy = SystemUpdatePolicy.createWindowedInstallPolicy(start, end);
                    if (currentUpdatePolicy != null)
                        updatePolicy = currentUpdatePolicy.getPolicyType() != SystemUpdatePolicy.TYPE_INSTALL_WINDOWED ||
                                currentUpdatePolicy.getInstallWindowStart() != start ||
                                currentUpdatePolicy.getInstallWindowEnd() != end;
                    break;
                case "postponed":
                    systemUpdatePolicy = SystemUpdatePolicy.createPostponeInstallPolicy();
                    if (currentUpdatePolicy != null)
                        updatePolicy = currentUpdatePolicy.getPolicyType() != SystemUpdatePolicy.TYPE_POSTPONE;
                    break;
                default:
                    devicePolicyManager.setSystemUpdatePolicy(adminComponent, null);
                    return true;
            }

            if (updatePolicy)
                devicePolicyManager.setSystemUpdatePolicy(adminComponent, systemUpdatePolicy);

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean isDeviceAdminActive() {
        // Only LOCK_TASK_MODE_LOCKED counts; pinned mode or no lock task returns false. The
        // refresh, reopen, apply and clear paths all use this as their kiosk-running test.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED;
    }

    @Override
    public void lockDeviceWithKiosk(boolean showMessage) {
        try {
            // Runs only when the state reads "-1". A null state throws, and the catch below logs
            // it.
            if (policyStore.getPelleTiaState().equals("-1")) {
                String packageName = context.getPackageName();
                List<String> kioskPackages = new ArrayList<>();
                kioskPackages.add(packageName);
                // Limits the allowed kiosk packages to this app alone before the locked-out screen
                // is opened.
                DeviceManagerFactory.getInstance().createSensorManager(context).setKioskPackages(kioskPackages.toArray(new String[0]));
                ActivityLauncher activityLauncher = new ActivityLauncher();
                activityLauncher.disableKioskActivity(context);
                activityLauncher.openLockedOutDevice(context, showMessage);
                policyStore.setKioskLocked(true);
            } else
                AppLogger.warn(logTag4, "Lock device command not applied because device in lost mode state");
        } catch (Exception ex) {
            // An exception stops the sequence where it occurs, so setKioskLocked(true) is reached
            // only when every earlier step succeeded.
            AppLogger.warn(logTag4, "Exception at lockDeviceWithKiosk: " + ex.getMessage());
        }
    }

    @Override
    public void setScreenCaptureDisabled2(boolean hardResetByAdmin) {
        try {
            PolicyManager policyManager = new PolicyManager(context);
            boolean kioskMode = policyManager.findPolicyWithFeature("samsung_kiosk_mode") != null;
            // Refreshes only when a policy with the kiosk feature exists, neither suspend flag is
            // set, the state is "-1", and either the kiosk is locked in lock task or the caller
            // asks for the hard reset.
            if (!policyStore.isKioskRefreshSuspended() && !policyStore.isKioskSuspended() && policyStore.getPelleTiaState().equals("-1") && (isDeviceAdminActive() || hardResetByAdmin) && kioskMode) {
                // Passes false so that the saved policy survives the teardown; the soft path then
                // reopens from it through setHostname.
                resetKiosk(false);
                Util.sleepSafely(500);
                // The hard path reapplies every policy through PolicyManager instead of reopening
                // only the kiosk.
                if (hardResetByAdmin)
                    policyManager.applyPolicies(true);
                else setHostname(policyStore.getKioskPolicy());
            }
        } catch (SecurityException e) {
            // Only SecurityException is caught here; other exceptions reach the caller.
            AppLogger.error(logTag4, "SecurityException at refreshKiosk: " + e.getMessage());
        }
    }

    @Override
    public void reopenKioskIfDropped() {
        // Reopens from the saved policy when kiosk mode is meant to be active but lock task is no
        // longer LOCKED.
        if (!policyStore.isKioskSuspended() && PolicyManager.isSamsungKioskModeActive() && !isDeviceAdminActive())
            setHostname(policyStore.getKioskPolicy());
    }

    @Override
    public boolean setLockScreenTimeout(Integer time, Util.InstanceType type) {
        try {
            // A null time is treated as 0, which DevicePolicyManager defines as
            // PERMISSION_POLICY_PROMPT.
            if (time == null)
                time = 0;

            int permissionPolicy = time;
            // The value is passed unchecked as the permission policy, on the manager instance for
            // InstanceType.CHILD whatever type is given.
            Util.getDevicePolicyManagerInstance(context, Util.InstanceType.CHILD).setPermissionPolicy(adminComponent, permissionPolicy);
            return true;
        } catch (Exception ex) {
            AppLogger.warn(logTag4, "Exception at setDefaultPermissionPolicy: " + ex.getMessage());
            return false;
        }
    }

    @Override
    public void setDefaultWifiSsid(String policy, boolean policyInactive) {
        try {
            // A null or empty policy goes to the else branch, which may clear the kiosk.
            if (policy != null && !policy.isEmpty()) {
                JSONObject kioskJson = new JSONObject(policy);
                // getString throws JSONException if "_id" is absent, and that ends in the catch
                // below.
                String id = kioskJson.getString("_id");
                String autoStartApp = kioskJson.optString("autoStartApp", null);
                // The auto-start app is saved before the id check, so it is stored even when the
                // policy is then rejected for an empty id.
                policyStore.setAutoStartApp(autoStartApp);

                if (id == null || id.isEmpty()) {
                    AppLogger.error(logTag4, "Kiosk mode policy feature without id!");
                    return;
                }

                // Reapplies when the kiosk is not locked in lock task, or when the policy differs
                // from the saved one. A running kiosk with the same policy is left alone.
                if (!isDeviceAdminActive() || isPolicyUnchanged(kioskJson))
                    setHostname(policy);
            } else {
                PolicyManager policyManager = new PolicyManager(context);
                boolean kioskMode = policyManager.findPolicyWithFeature("samsung_kiosk_mode") != null;
                // Clears only when a kiosk is running, the caller does not mark the policy
                // inactive, and no policy carries the kiosk feature any more.
                if (isDeviceAdminActive() && !policyInactive && !kioskMode) {
                    policyStore.setKioskPolicy("");
                    policyStore.setAutoStartApp(null);
                    // Tears the kiosk down through resetKiosk(true), which blanks the saved policy
                    // a second time.
                    reportComplianceStatus();
                }
            }
        } catch (JSONException e) {
            AppLogger.error(logTag4, "JSONException in enableKiosk: " + e.getMessage());
        }
    }

    @Override
    public void setHostname(String password) {
        // Callers pass the kiosk policy JSON as password. A "device_lock" lock type returns before
        // anything is saved or opened.
        String lockType = this.systemHelper.getLockType();

        if (lockType != null && lockType.equals("device_lock"))
            return;

        ActivityLauncher activityLauncher = new ActivityLauncher();
        // The policy is saved before the keyguard check. If the screen is locked, the kiosk is not
        // opened now, but the saved policy lets reopenKioskIfDropped or the refresh path open it
        // later.
        policyStore.setKioskPolicy(password);

        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        if (keyguardManager != null &&
                !keyguardManager.isKeyguardLocked()) {
            activityLauncher.disableKioskActivity(context);
            activityLauncher.openKiosk(context);
        }
    }

    @Override
    public void clearPasscode() {
        try {
            // Uses the same "-1" gate as lockDeviceWithKiosk.
            if (policyStore.getPelleTiaState().equals("-1")) {
                String packageName = context.getPackageName();
                List<String> kioskPackages = new ArrayList<>();
                kioskPackages.add(packageName);
                // Narrows the kiosk packages to this app. reportComplianceStatus then tears the
                // kiosk down and blanks the saved policy.
                DeviceManagerFactory.getInstance().createSensorManager(context).setKioskPackages(kioskPackages.toArray(new String[0]));
                reportComplianceStatus();
                // Waits two seconds, then clears the saved policy and the auto-start app again and
                // drops every kiosk-feature entry from PolicyManager.
                Util.sleepSafely(2000);
                policyStore.setKioskPolicy("");
                policyStore.setAutoStartApp(null);
                PolicyManager.removeFeaturesOfType("samsung_kiosk_mode");
            } else
                AppLogger.warn(logTag4, "Lock device command not applied because device in lost mode state");
        } catch (Exception ex) {
            AppLogger.warn(logTag4, "Exception at lockDeviceWithKiosk: " + ex.getMessage());
        }
    }

    @Override
    public boolean setVoiceDisabled(boolean disableFirmwareRecovery, Util.InstanceType type) {
        try {
            // true clears DISALLOW_SAFE_BOOT so that safe boot is allowed, and false adds it. A
            // SecurityException is logged and falls through to return false.
            if (disableFirmwareRecovery)
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_SAFE_BOOT);
            else devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_SAFE_BOOT);
            return true;
        } catch (SecurityException e) {
            AppLogger.warn(logTag4, "SecurityException at allowFirmwareRecovery: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.warn(logTag4, "Exception at allowFirmwareRecovery: " + e.getMessage());
            return false;
        }

        return false;
    }

    @Override
    public boolean setSystemAppsHidden(List<String> packages, Util.InstanceType type) {
        try {
            // Returns whatever the permission manager reports; any exception gives false.
            return permissionManager.setPermissionGrantStates(packages);
        } catch (Exception ex) {
            AppLogger.warn(logTag4, "Exception at setPermissionGrantStates: " + ex.getMessage());
            return false;
        }
    }

    @Override
    public boolean isScreenLockSupported() {
        return isDeviceAdminActive();
    }

    @Override
    public void setProfileTimeout(Integer enable) {
        // Passes enable, possibly null, straight to the always-running service's kiosk check
        // setting.
        AlwaysRunningService.setKioskCheck(context, enable);
    }

    @Override
    public void reportComplianceStatus() {
        // Full teardown that also blanks the saved kiosk policy.
        resetKiosk(true);
    }
}
