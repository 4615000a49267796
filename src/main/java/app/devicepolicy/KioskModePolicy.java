/*
 * Turns Knox KioskMode on and off for three purposes (a stored kiosk policy, a forced login and a
 * device lock) and holds the Knox-level settings that go with each one. The purposes are kept
 * apart by LockManager, using the keys "policy_", "force_login" and "device_lock". A purpose
 * enables kiosk only after it wins the lock, and it tears kiosk down only while it holds that
 * lock. The kiosk policy arrives as JSON in setHostname, which applies it and then saves it as the
 * last kiosk data; later calls compare against that copy, reapply it or clear it. Home-screen
 * shortcuts for the allowed apps are added on background threads, and the shared currentToken
 * makes an older job stop once a newer one starts. When this app is device owner and the policy
 * sets forceDoKioskMode, several calls go to the manager from createSensorManager instead.
 */
package app.devicepolicy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.receivers.SamsungKioskModeForLoginReceiver;
import com.samsung.android.knox.kiosk.KioskMode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.permission.PermissionHelper;
import app.policy.AppManager;
import app.policy2.PolicyManager;
import receivers.AllowedAppsReceiver;

public class KioskModePolicy extends SamsungDeviceManager {

    /**
     * Registered by wipeDevice and unregistered by clearPasswordPolicy and
     * disableKioskForPoliciesAndLogin. Because it is final, the same instance is registered and
     * unregistered each time. Unregistering it while it is not registered throws
     * IllegalArgumentException, so each caller catches and logs that.
     */
    private final SamsungKioskModeForLoginReceiver loginReceiver = new SamsungKioskModeForLoginReceiver();
    /**
     * Filled lazily from DeviceManagerFactory.getAppManager by installShortcuts and
     * removeShortcuts; recheckShortcuts uses it as already set.
     */
    protected AppManager shortcutManager;
    /**
     * Static, so every instance shares one receiver. It is created on first use and afterwards
     * only gets a new allowed-app list, so the object that was registered is the same one that
     * gets unregistered.
     */
    private static AllowedAppsReceiver allowedAppsReceiver;
    /**
     * Runs after super(context) has returned, so it relies on deviceAccess being set by the
     * superclass constructor.
     */
    protected KioskMode kioskMode = deviceAccess.getKioskMode();
    /**
     * Grants kiosk ownership to one purpose at a time; each enable path acquires it and each
     * matching disable path releases it.
     */
    protected LockManager lockManager;
    // Identifies the latest shortcut job; older jobs stop once it changes
    private String currentToken;

    /**
     * lockManager and permissionHelper are created here, after the field initializers above have
     * already read deviceAccess.
     */
    public KioskModePolicy(Context context) {
        super(context);
        lockManager = new LockManager(context);
        permissionHelper = new PermissionHelper(context);
    }

    // Returns true when the allowed apps changed and kiosk mode has to be restarted
    private boolean applyKioskPolicy(String newKioskModePolicy) throws JSONException {
        // Returns true only when allowedApps differs from the stored policy; the caller then
        // restarts kiosk fully. Otherwise the changed flags are applied in place to the running
        // kiosk and false is returned. If the stored data is an empty string, the JSONObject
        // constructor throws JSONException, which reaches the caller.
        String lastPolicyJson = preferenceStore.getLastKioskModeData();
        JSONObject lastPolicyJSON = new JSONObject(lastPolicyJson);

        // An identical policy needs no Knox calls at all.
        if (Util.jsonObjectsEqual(lastPolicyJSON, new JSONObject(newKioskModePolicy))) {
            return false;
        }

        JSONObject policy = new JSONObject(newKioskModePolicy);
        // getString throws JSONException when "_id" is absent, so a policy without an id never
        // gets past this line.
        String policyId = policy.getString("_id");
        if (policyId != null && !policyId.isEmpty()) {
            boolean APPS_ARE_SAME_BETWEEN_OLD_AND_NEW_POLICY = true;
            if (policy.has("allowedApps")) {
                JSONArray array = policy.getJSONArray("allowedApps");
                // The app lists are compared as serialized JSON, so the same apps in a different
                // order count as a change and force a restart. A last policy without an
                // allowedApps array also counts as a change.
                APPS_ARE_SAME_BETWEEN_OLD_AND_NEW_POLICY = String.valueOf(lastPolicyJSON.optJSONArray("allowedApps")).equals(array.toString());
                if (!APPS_ARE_SAME_BETWEEN_OLD_AND_NEW_POLICY) {
                    // Returns before any flag is applied, because the caller's full enable path
                    // applies every flag after kiosk restarts.
                    return true;
                }
            }

            // The policy states what is allowed, while the hide methods take the inverse.
            // allowNavigationBar=false therefore becomes hideNavigationBar(true).
            if (policy.has("allowNavigationBar")) {
                hideNavigationBar(!policy.getBoolean("allowNavigationBar"));
            }

            if (policy.has("allowMultiWindowMode")) {
                applyMultiWindowMode(policy.getBoolean("allowMultiWindowMode"));
            }

            if (policy.has("allowStatusBar")) {
                hideStatusBar(!policy.getBoolean("allowStatusBar"));
            }

            if (policy.has("allowTaskManager")) {
                kioskMode.allowTaskManager(policy.getBoolean("allowTaskManager"));
            }

            if (policy.has("allowAirCommandMode")) {
                applyAirCommandMode(policy.getBoolean("allowAirCommandMode"));
            }

            if (policy.has("allowAirViewMode")) {
                applyAirViewMode(policy.getBoolean("allowAirViewMode"));
            }

            if (policy.has("allowEdgeFunctions")) {
                applyEdgeFunctions(policy.getBoolean("allowEdgeFunctions"));
            }

            if (policy.has("allowLockScreen")) {
                applyLockScreen(policy.getBoolean("allowLockScreen"));
            }
        } else {
            AppLogger.error("SamDeviceManMdm3", "Kiosk mode policy feature without id!");
        }
        return false;
    }

    /**
     * Stops a policy-owned kiosk. If the stored policy sets forceDoKioskMode, the request goes to
     * the createSensorManager manager and Knox is left as it is. A JSONException from malformed
     * stored data, or an unregister of a receiver that was never registered, is only logged, and
     * the teardown goes on. When b is true the stored policy is cleared as well, so a later
     * setHostname or applyKioskPolicy starts from nothing.
     */
    private void disableKiosk(boolean b) {
        try {
            if (shouldForceKiosk(null)) {
                DeviceManagerFactory.getInstance().createSensorManager(context).reportComplianceStatus();
                return;
            } else {
                context.unregisterReceiver(allowedAppsReceiver);
            }
        } catch (IllegalArgumentException e) {
            AppLogger.warn("SamDeviceManMdm3", "IllegalArgumentException at disableKiosk: " + e.getMessage());
        } catch (JSONException e) {
            AppLogger.warn("SamDeviceManMdm3", "JSONException at disableKiosk: " + e.getMessage());
        } catch (NotSupportedException e) {
            AppLogger.warn("SamDeviceManMdm3", "NotSupportedException at disableKiosk: " + e.getMessage());
        }
        // A kiosk held for login or for the device lock is left alone; only the policy owner may
        // undo it here.
        if (!lockManager.isLockedBy("policy_")) {
            return;
        }
        try {
            kioskMode.disableKioskMode();
            hideNavigationBar(false);
            applyMultiWindowMode(true);
            hideStatusBar(false);
            kioskMode.hideSystemBar(false);
            kioskMode.allowTaskManager(true);
            kioskMode.disableKioskMode();
            // The lock is released only after the bars and the task manager have been restored, so
            // another purpose cannot take over a half-restored kiosk.
            lockManager.releaseLock("policy_", null);

            applyAirCommandMode(true);
            applyAirViewMode(true);
            applyEdgeFunctions(true);

            // reportComplianceStatus and the restart path in setHostname pass true.
            // setScreenCaptureDisabled2 passes false, so it can reapply the same stored policy
            // right afterwards.
            if (b) {
                preferenceStore.setLastKioskModeData("");
            }
        } catch (SecurityException e) {
            AppLogger.error("SamDeviceManMdm3", "Security Exception at disableKiosk: " + e);
        }
    }

    /**
     * Blocks or unblocks six keys, including power and volume. Only the device-lock path uses it.
     */
    private void allowPhysicalKeys(boolean allow) throws SecurityException {
        List<Integer> keyCodes = new ArrayList<>();
        keyCodes.add(KeyEvent.KEYCODE_VOLUME_UP);
        keyCodes.add(KeyEvent.KEYCODE_VOLUME_DOWN);
        keyCodes.add(KeyEvent.KEYCODE_HOME);
        keyCodes.add(KeyEvent.KEYCODE_MENU);
        keyCodes.add(KeyEvent.KEYCODE_BACK);
        keyCodes.add(KeyEvent.KEYCODE_POWER);
        kioskMode.allowHardwareKeys(keyCodes, allow);
    }

    /**
     * Blocks or unblocks home, menu and app switch only. The forced-login path uses it, and the
     * policy teardown re-enables them.
     */
    private void allowBasicKeys(boolean allow) throws SecurityException {
        List<Integer> keyCodes = new ArrayList<>();
        keyCodes.add(KeyEvent.KEYCODE_HOME);
        keyCodes.add(KeyEvent.KEYCODE_MENU);
        keyCodes.add(KeyEvent.KEYCODE_APP_SWITCH);
        kioskMode.allowHardwareKeys(keyCodes, allow);
    }

    /**
     * Waits before each app: 5 s for the first two and 1 s for the rest. Four apps therefore wait
     * 5+5+1+1 = 12 s in total. After every wait the job stops if a newer job has replaced
     * currentToken. An interrupted sleep is logged and the loop goes on. A shortcut is added only
     * while the kiosk home is the current home; otherwise that app is skipped.
     */
    private void installShortcuts(List<String> apps, String kioskToken) {
        if (apps == null) {
            AppLogger.verbose("SamDeviceManMdm3", "In installShortcuts, given apps is null");
            return;
        }
        if (shortcutManager == null) {
            shortcutManager = DeviceManagerFactory.getInstance().getAppManager(context);
        }

        for (int i = 0; i < apps.size(); i++) {
            long sleepTimeMilliSeconds = i < 2 ? 5000 : 1000;
            try {
                Thread.sleep(sleepTimeMilliSeconds);
            } catch (InterruptedException e) {
                AppLogger.error("SamDeviceManMdm3", "InterruptedException in installShortcuts: " + e.getMessage());
            }

            // currentToken is set on the calling thread before the job starts. A later call to
            // addWifiWhitelist or installAndCheckAllowedApps replaces it, and this job then ends
            // at its next item.
            if (!currentToken.equals(kioskToken)) {
                break;
            }

            if (Util.isSamsungKioskHome(context)) {
                shortcutManager.addShortcut(apps.get(i));
            }
        }
    }

    /**
     * A null argument means the stored last kiosk data is used. An empty string means no forcing.
     * Text that is not valid JSON throws JSONException to the caller. forceDoKioskMode defaults to
     * false when it is absent.
     */
    private boolean shouldForceKiosk(String policyJson) throws JSONException {
        if (policyJson == null) {
            policyJson = preferenceStore.getLastKioskModeData();
        }
        if (policyJson.isEmpty()) {
            return false;
        }
        JSONObject kioskPolicy = new JSONObject(policyJson);
        boolean forceDoKioskMode = kioskPolicy.optBoolean("forceDoKioskMode", false);
        return forceDoKioskMode;
    }

    /**
     * Reads the kiosk policy from the policy store rather than from preferences. A value that does
     * not parse is logged and counts as not forced.
     */
    private boolean shouldForceKioskFromDb() {
        PolicyManager policyManager = new PolicyManager(context);
        String value = policyManager.findPolicyWithFeature("samsung_kiosk_mode").getStringFeatureValue("samsung_kiosk_mode");
        JSONObject kioskPolicy = null;
        try {
            kioskPolicy = new JSONObject(value);
        } catch (JSONException e) {
            AppLogger.error("SamDeviceManMdm3", "JSONException in isDoKioskCheckingDB: " + e.getMessage());
        }
        boolean forceDoKioskMode = kioskPolicy != null && kioskPolicy.optBoolean("forceDoKioskMode", false);
        return forceDoKioskMode;
    }

    /**
     * Unlike disableKiosk, this neither checks nor releases any lock, and it drops both receivers.
     * It ends with a 3 s sleep on the calling thread, which is setHostname's thread.
     */
    private void disableKioskForPoliciesAndLogin() {
        try {
            context.unregisterReceiver(allowedAppsReceiver);
        } catch (IllegalArgumentException ex) {
            AppLogger.warn("SamDeviceManMdm3", "IllegalArgumentException at mergedDisableKioskForPoliciesAndForceLogin: " + ex.getMessage());
        }

        try {
            context.unregisterReceiver(loginReceiver);
        } catch (IllegalArgumentException ex) {
            AppLogger.warn("SamDeviceManMdm3", "IllegalArgumentException at mergedDisableKioskForPoliciesAndForceLogin: " + ex.getMessage());
        }

        try {
            kioskMode.disableKioskMode();
            hideNavigationBar(false);
            applyMultiWindowMode(true);
            hideStatusBar(false);
            kioskMode.hideSystemBar(false);
            kioskMode.allowTaskManager(true);
            allowBasicKeys(true);
            Thread.sleep(3000);
        } catch (SecurityException e) {
            AppLogger.error("SamDeviceManMdm3", "Security Exception at mergedDisableKioskForPoliciesAndForceLogin: " + e);
        } catch (InterruptedException e) {
            AppLogger.error("SamDeviceManMdm3", "Interrupted Exception at mergedDisableKioskForPoliciesAndForceLogin: " + e);
        }
    }

    /**
     * Only runs while the kiosk home is current. For example, with apps [a, b, c] and shortcuts
     * for a and c, only [b] is passed on to installShortcuts. If no shortcuts can be read, or
     * getShortcuts throws NotSupportedException, the whole list is reinstalled. A null list
     * reaches installShortcuts, which returns at once.
     */
    private void recheckShortcuts(List<String> apps, String kioskToken) {
        List<String> appsToInstall = new ArrayList<>();
        try {
            if (!Util.isSamsungKioskHome(context)) {
                return;
            }
            List<ComponentName> shortcuts = shortcutManager.getShortcuts();
            if (shortcuts == null || shortcuts.isEmpty() || apps == null) {
                installShortcuts(apps, kioskToken);
                return;
            }
            for (String packageName : apps) {
                boolean isInstalled = false;
                for (ComponentName shortcut : shortcuts) {
                    // Null entries in the shortcut list are skipped instead of matched.
                    if (shortcut != null) {
                        if (packageName.equals(shortcut.getPackageName())) {
                            isInstalled = true;
                        }
                    }
                }
                if (!isInstalled) {
                    appsToInstall.add(packageName);
                }
            }
            if (!appsToInstall.isEmpty()) {
                installShortcuts(appsToInstall, kioskToken);
            }

        } catch (NotSupportedException e) {
            AppLogger.error("SamDeviceManMdm3", "NotSupportedException in recheckShortcuts: " + e.getMessage());
            installShortcuts(apps, kioskToken);
        }
    }

    /**
     * Removes shortcuts one by one with no waits, and it checks the token before each removal so a
     * newer job can cut it short.
     */
    private void removeShortcuts(List<String> apps, String kioskToken) {
        if (apps == null) {
            AppLogger.verbose("SamDeviceManMdm3", "In removeShortcuts, given apps is null");
            return;
        }
        if (shortcutManager == null) {
            shortcutManager = DeviceManagerFactory.getInstance().getAppManager(context);
        }
        for (String packageName : apps) {
            if (!currentToken.equals(kioskToken)) {
                break;
            }
            shortcutManager.removeShortcut(packageName);
        }
    }

    /**
     * Saves the policy JSON as the last kiosk data. That copy is what applyKioskPolicy compares
     * against and what reopenKioskIfDropped and setScreenCaptureDisabled2 reapply.
     */
    private void applyFallbackPolicy(String kioskModePolicy) {
        if (preferenceStore == null) {
            preferenceStore = new PrefManager(context);
        }
        preferenceStore.setLastKioskModeData(kioskModePolicy);
    }

    /**
     * Starts a new shortcut job and replaces the token, which makes any running job stop. The job
     * installs the shortcuts, waits 10 s, and then installs whichever shortcuts are still missing.
     */
    @Override
    public void addWifiWhitelist(List<String> apps) {
        currentToken = UUID.randomUUID().toString();
        String kioskToken = currentToken;
        new Thread(new Runnable() {
            @Override
            public void run() {
                installShortcuts(apps, kioskToken);
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                recheckShortcuts(apps, kioskToken);
            }
        }).start();
    }

    /**
     * The login receiver is always unregistered. Kiosk itself is only undone when the force_login
     * purpose holds the lock; the lock is released last, after the keys and bars are restored.
     */
    @Override
    public void clearPasswordPolicy() {
        try {
            context.unregisterReceiver(loginReceiver);
        } catch (IllegalArgumentException e) {
            AppLogger.warn("SamDeviceManMdm3", "IllegalArgumentException at unlockDeviceAfterLogin: " + e.getMessage());
        }
        if (!lockManager.isLockedBy("force_login")) {
            return;
        }
        try {
            kioskMode.disableKioskMode();
            kioskMode.hideSystemBar(false);
            kioskMode.allowTaskManager(true);
            allowBasicKeys(true);
            lockManager.releaseLock("force_login", null);

        } catch (SecurityException e) {
            AppLogger.error("SamDeviceManMdm3", "Security Exception at unlockDeviceAfterLogin: " + e);
        }
    }

    /**
     * Reverses lockDeviceWithKiosk, but only when device_lock holds the lock. A SecurityException
     * part way through is logged and the lock stays held.
     */
    @Override
    public void unlockDeviceKiosk() {
        if (!lockManager.isLockedBy("device_lock")) {
            return;
        }
        try {
            try {
                context.unregisterReceiver(allowedAppsReceiver);
            } catch (IllegalArgumentException ex) {
                AppLogger.warn("SamDeviceManMdm3", "IllegalArgumentException at unlockDeviceKiosk: " + ex.getMessage());
            }
            kioskMode.disableKioskMode();
            applySafeMode(true);
            applyLockScreenView(true);
            kioskMode.hideSystemBar(false);
            kioskMode.allowTaskManager(true);
            allowPhysicalKeys(true);
            applyLockScreen(true);
            // Passing true here undoes the setTimeChangeDisabled(false, ...) call made when the
            // device was locked.
            setTimeChangeDisabled(true, Util.InstanceType.PARENT);
            super.unlockDeviceKiosk();
            kioskMode.disableKioskMode();
            lockManager.releaseLock("device_lock", null);
        } catch (SecurityException e) {
            AppLogger.error("SamDeviceManMdm3", "Security Exception at unlockDeviceKiosk: " + e);
        }
    }

    @Override
    public void setAdbDisabled(boolean b, Util.InstanceType instanceType) {
        try {
            roamingPolicy.setRoamingVoiceCalls(b);
        } catch (SecurityException e) {
            AppLogger.verbose("SamDeviceManMdm3", "SecurityException at allowRoamingVoiceCalls: " + e.getMessage());
        }
    }

    /**
     * Reports whether Knox kiosk mode is on. The rest of the class uses it as the "kiosk currently
     * running" check, and a SecurityException counts as off.
     */
    @Override
    public boolean isDeviceAdminActive() {
        try {
            return kioskMode.isKioskModeEnabled();
        } catch (SecurityException e) {
            AppLogger.error("SamDeviceManMdm3", "SecurityException at isKioskModeEnabled: " + e.getMessage());
            return false;
        }
    }

    /**
     * Starts a login-only kiosk: it takes the force_login lock, hides the system bar, blocks the
     * task manager and blocks the basic keys.
     */
    @Override
    public void wipeDevice() {
        // 2: another purpose holds the kiosk lock
        if (lockManager.acquireLock("force_login", null) == 2) {
            AppLogger.error("SamDeviceManMdm3", "Can not get kiosk mode lock with force_login because " + lockManager.getLockOwner() + " has the lock.");
            return;
        }
        // Registered before enableKioskMode so that the result broadcast of that call can reach
        // the receiver.
        context.getApplicationContext().registerReceiver(loginReceiver, new IntentFilter("com.samsung.android.knox.intent.action.ENABLE_KIOSK_MODE_RESULT"));

        try {
            kioskMode.enableKioskMode();
            kioskMode.hideSystemBar(true);
            kioskMode.allowTaskManager(false);
            allowBasicKeys(false);
        } catch (SecurityException e) {
            // Releasing the lock on failure lets another purpose take kiosk later.
            lockManager.releaseLock("force_login", null);
            AppLogger.error("SamDeviceManMdm3", "Security Exception at lockDeviceToForceLogin: " + e);
        }
    }

    /**
     * Takes the device_lock lock before changing anything. If kiosk is already running, for
     * example under a policy, it is turned off first and the code waits 2 s before enabling it
     * again.
     */
    @Override
    public void lockDeviceWithKiosk(boolean doNotLockScreen) {
        if (lockManager.acquireLock("device_lock", null) == 2) {
            AppLogger.error("SamDeviceManMdm3", "Can not get kiosk mode lock with device_lock because " + lockManager.getLockOwner() + " has the lock.");
            return;
        }
        try {
            if (Util.isDeviceOwner(context)) {
                if (shouldForceKiosk(null)) {
                    DeviceManagerFactory.getInstance().createSensorManager(context).reportComplianceStatus();
                }
            }

            if (isDeviceAdminActive()) {
                kioskMode.disableKioskMode();
                Util.sleepSafely(2000);
            }
            kioskMode.enableKioskMode();
            applySafeMode(false);
            applyLockScreenView(false);
            kioskMode.hideSystemBar(true);
            kioskMode.allowTaskManager(false);
            setTimeChangeDisabled(false, Util.InstanceType.PARENT);
            // The branch with usage-stats access blocks the physical keys and hands over to the
            // superclass. Without that access, only this app's package is allowed, enforced
            // through the allowed-apps receiver.
            if (!permissionHelper.lacksUsageStatsAccess(context)) {
                allowPhysicalKeys(false);
                super.lockDeviceWithKiosk(doNotLockScreen);
            } else {
                List<String> apps = new ArrayList<>();
                apps.add(context.getPackageName());

                if (allowedAppsReceiver == null) {
                    allowedAppsReceiver = new AllowedAppsReceiver(apps);
                } else {
                    allowedAppsReceiver.setAllowedApps(apps);
                }

                context.getApplicationContext().registerReceiver(allowedAppsReceiver, new IntentFilter("com.samsung.android.knox.intent.action.ENABLE_KIOSK_MODE_RESULT"));
                // The locked-out flag makes setScreenCaptureDisabled2 return early, so a policy
                // refresh cannot replace the lock.
                preferenceStore.setLockedOutDevice(true);
            }
        } catch (SecurityException e) {
            AppLogger.error("SamDeviceManMdm3", "Security Exception at lockDeviceWithKiosk: " + e);
        } catch (Exception e) {
            AppLogger.error("SamDeviceManMdm3", "Unexpected error in lockDeviceWithKiosk: " + e.getMessage());
        }
    }

    @Override
    public boolean setUserAddDisabled(boolean b, Util.InstanceType instanceType) throws NotSupportedException {
        try {
            if (!restrictionPolicy.allowWallpaperChange(b))
                return delegate.setUserAddDisabled(b, instanceType);
        } catch (SecurityException e) {
            AppLogger.verbose("SamDeviceManMdm3", "SecurityException at allowWallpaperChange Samsung: " + e);
            return delegate.setUserAddDisabled(b, instanceType);
        }
        return true;
    }

    /**
     * Refreshes the policy kiosk. It does nothing while the device is locked out, locked to the
     * MDM, or while getPelleTiaPassword returns anything other than "-1". If kiosk is on or b is
     * true, it stops the kiosk while keeping the stored policy, waits 500 ms, and then passes that
     * policy to setHostname. Kiosk is then off, so setHostname takes its full enable path.
     */
    @Override
    public void setScreenCaptureDisabled2(boolean b) {
        try {
            if (preferenceStore.isLockedOutDevice() || preferenceStore.isLockedToMdm() || !preferenceStore.getPelleTiaPassword().equals("-1")) {
                return;
            }

            // A forced kiosk is handled entirely by the createSensorManager manager, whether the
            // flag is in preferences or in the policy store.
            if (Util.isDeviceOwner(context) && (shouldForceKiosk(null) || shouldForceKioskFromDb())) {
                DeviceManagerFactory.getInstance().createSensorManager(context).setScreenCaptureDisabled2(b);
                return;
            }

            if (kioskMode.isKioskModeEnabled() || b) {
                disableKiosk(false);
                Util.sleepSafely(500);
                setHostname(preferenceStore.getLastKioskModeData());
            }
        } catch (Exception e) {
            AppLogger.error("SamDeviceManMdm3", "Exception at refreshKiosk: " + e.getMessage());
        }
    }

    /**
     * This hook and the apply and hide hooks below only log in this class. They are protected, and
     * they are called from applyKioskPolicy, setHostname, disableKiosk and the unlock paths.
     */
    protected void applyAirCommandMode(boolean allow) {
        AppLogger.info("SamDeviceManMdm3", "allowAirCommandMode need Samsung Mdm API higher than 5.2");
    }

    /**
     * loginKioskLock is true only when the lock is held for login and a kiosk home package is set.
     * When not logged in and login is forced, an existing login kiosk reopens EnrollmentActivity;
     * otherwise wipeDevice starts one. In every other case a login kiosk that is still held is
     * removed with clearPasswordPolicy.
     */
    @Override
    public void setAutoRotationLocked(boolean forceLogin) {
        boolean loginKioskLock = lockManager.isLockedForLogin() && kioskMode.getKioskHomePackage() != null;
        if (!preferenceStore.isLoggedIn()) {
            if (forceLogin) {
                AppLogger.info("SamDeviceManMdm3", "checkForceLogin, forceLogin=" + forceLogin + ", loginKioskLock=" + loginKioskLock);
                if (loginKioskLock) {
                    Intent intent = new Intent(context, EnrollmentActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed because context need not be an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    wipeDevice();
                }
            } else {
                if (loginKioskLock) {
                    AppLogger.info("SamDeviceManMdm3", "checkForceLogin, forceLogin=" + forceLogin + ", loginKioskLock=" + loginKioskLock);
                    clearPasswordPolicy();
                }
            }
        } else {
            if (loginKioskLock) {
                AppLogger.info("SamDeviceManMdm3", "checkForceLogin, forceLogin=" + forceLogin + ", loginKioskLock=" + loginKioskLock);
                clearPasswordPolicy();
            }
        }
    }

    @Override
    public boolean setCellularDataDisabled(boolean b, Util.InstanceType instanceType) throws NotSupportedException {
        // Date/time changes have to be allowed temporarily while this runs
        if (!dateTimePolicy.isDateTimeChangeEnabled()) {
            // Done only when changes are currently off; when they are already on, nothing is
            // toggled. The setting is switched back off after the superclass call returns.
            setDateTimeChangeEnabled(true, instanceType);
            boolean b1 = super.setCellularDataDisabled(b, instanceType);
            setDateTimeChangeEnabled(false, instanceType);
            return b1;
        }
        return super.setCellularDataDisabled(b, instanceType);
    }

    protected void applyAirViewMode(boolean allow) {
        AppLogger.info("SamDeviceManMdm3", "allowAirViewMode need Samsung Mdm API higher than 5.2");
    }

    @Override
    public void reopenKioskIfDropped() throws NotSupportedException {
        // Runs only while the device is not locked to the MDM and the policy store reports that
        // the kiosk policy is active.
        boolean checkKioskMode = !preferenceStore.isLockedToMdm() && PolicyManager.isSamsungKioskModeActive();

        if (!checkKioskMode) {
            return;
        }

        // For a forced kiosk, the delegate checks its own kiosk state and reapplies the stored
        // policy. Otherwise this class reapplies it through setHostname when Knox kiosk is off.
        if (Util.isDeviceOwner(context) && shouldForceKioskFromDb()) {
            if (!delegate.isDeviceAdminActive()) {
                delegate.setHostname(preferenceStore.getLastKioskModeData());
            }
        } else {
            if (!isDeviceAdminActive()) {
                setHostname(preferenceStore.getLastKioskModeData());
            }
        }
    }

    protected void applyEdgeFunctions(boolean allow) {
        AppLogger.info("SamDeviceManMdm3", "allowEdgeFunctions need Samsung Mdm API higher than 5.5");
    }

    /**
     * When kiosk is on, it restarts the shortcut job for the stored allowedApps. If the stored
     * data is empty or not valid JSON, the error is logged and nothing is started.
     */
    @Override
    public void clearDeviceOwner() {
        try {
            if (kioskMode.isKioskModeEnabled()) {
                String lastKioskModeData = preferenceStore.getLastKioskModeData();
                JSONObject policy = new JSONObject(lastKioskModeData);
                List<String> apps = new ArrayList<>();
                if (policy.has("allowedApps")) {
                    JSONArray array = policy.getJSONArray("allowedApps");
                    apps.addAll(getAllowedApps(array));
                }
                installAndCheckAllowedApps(apps);
            }
        } catch (JSONException e) {
            AppLogger.error("SamDeviceManMdm3", "JSONException : " + e.getMessage());
        }
    }

    protected void applyLockScreen(boolean allow) {
        AppLogger.info("SamDeviceManMdm3", "allowLockScreen need DeviceOwner API higher than 23");
    }

    protected void applyMultiWindowMode(boolean allow) {
        AppLogger.info("SamDeviceManMdm3", "allowMultiWindowMode need Samsung Mdm API higher than 4.0");
    }

    protected void applySafeMode(boolean allow) {
        AppLogger.info("SamDeviceManMdm3", "allowSafeMode need Samsung Mdm API higher than 4.0");
    }

    /**
     * Device owner goes to the delegate; every other case uses the superclass.
     */
    @Override
    public void setProfileTimeout(Integer timeout) throws NotSupportedException {
        if (Util.isDeviceOwner(context)) {
            delegate.setProfileTimeout(timeout);
        } else {
            super.setProfileTimeout(timeout);
        }
    }

    /**
     * The ssid argument is handled as kiosk policy JSON. It is checked for forceDoKioskMode and
     * then passed to setHostname. When it is null, shouldForceKiosk reads the stored policy, but
     * the ssid != null test still blocks forwarding. Nothing happens unless both the Knox admin
     * and the license are active.
     */
    @Override
    public void setDefaultWifiSsid(String ssid, boolean autoOpen) {
        try {
            if (Util.isDeviceOwner(context)) {
                boolean forceDoKioskMode = shouldForceKiosk(ssid);
                if (ssid != null && forceDoKioskMode) {
                    DeviceManagerFactory.getInstance().createSensorManager(context).setDefaultWifiSsid(ssid, autoOpen);
                    return;
                }
            }

            if (!(knoxManager.isAdminActivated() && knoxManager.isLicenseActivated())) {
                return;
            }

            if (ssid != null && !ssid.isEmpty()) {
                setHostname(ssid);
            } else {
                // An empty or null value stops a running kiosk through reportComplianceStatus,
                // which calls disableKiosk(true) and clears the stored policy, and it clears the
                // auto-open package.
                if (isDeviceAdminActive()) {
                    reportComplianceStatus();
                }
                preferenceStore.setAutoOpenPackageName(null);
            }
        } catch (Exception e) {
            AppLogger.error("SamDeviceManMdm3", "Unexpected error: " + e.getMessage());
        }
    }

    protected void applyLockScreenView(boolean allow) {
        AppLogger.info("SamDeviceManMdm3", "handleLockScreenView need Samsung Mdm API higher than 4.0");
    }

    protected void hideNavigationBar(boolean hide) {
        AppLogger.info("SamDeviceManMdm3", "hideNavigationBar need Samsung Mdm API higher than 4.0");
    }

    @Override
    public boolean setScreenBrightnessLocked(boolean brightnessEnabled, Util.InstanceType instanceType) {
        try {
            return restrictionPolicy.allowGoogleCrashReport(brightnessEnabled);
        } catch (SecurityException e) {
            AppLogger.verbose("SamDeviceManMdm3", "SecurityException at allowCrashReport: " + e);
        }
        return false;
    }

    protected void hideStatusBar(boolean hide) {
        AppLogger.info("SamDeviceManMdm3", "hideStatusBar need Samsung Mdm API higher than 4.0");
    }

    /**
     * Like addWifiWhitelist, but it first removes the shortcuts of the same apps, under the same
     * token. Any exception is logged on the worker thread.
     */
    public void installAndCheckAllowedApps(List<String> apps) {
        currentToken = UUID.randomUUID().toString();
        String kioskToken = currentToken;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    removeShortcuts(apps, kioskToken);
                    installShortcuts(apps, kioskToken);
                    Util.sleepSafely(10000);
                    recheckShortcuts(apps, kioskToken);
                } catch (Exception e) {
                    AppLogger.error("SamDeviceManMdm3", "Exception in installRemoveAndCheckShortcutsOfAllowedKioskApps: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Applies a policy JSON. If kiosk is off, it takes the "policy_" lock and does a full enable.
     * If kiosk is on and this policy id holds the lock, applyKioskPolicy updates the kiosk in
     * place; when the app list changed, the kiosk is stopped and the lock retaken before the full
     * enable. If kiosk is on under another holder and the lock is won, the running kiosk is torn
     * down and the method returns without saving, so a later call finds kiosk off and enables it.
     */
    @Override
    public void setHostname(String kioskModePolicy) {
        try {
            JSONObject policy = new JSONObject(kioskModePolicy);
            String policyId = policy.getString("_id");

            // The auto-open package is saved before the id check, so a policy with an empty id
            // still updates it.
            String autoOpenPackageName = policy.optString("autoStartApp", null);
            preferenceStore.setAutoOpenPackageName(autoOpenPackageName);

            if (policyId == null || policyId.isEmpty()) {
                AppLogger.error("SamDeviceManMdm3", "Kiosk mode policy feature without id!");
                return;
            }

            if (isDeviceAdminActive()) {
                if (!lockManager.holdsLock("policy_", policyId)) {
                    // 2: another purpose holds the lock, 3: this purpose already holds it
                    int status = lockManager.acquireLock("policy_", policyId);
                    if (status == 2) {
                        AppLogger.error("SamDeviceManMdm3", "Can not get kiosk mode lock with policy_ because " + lockManager.getLockOwner() + " has the lock.");
                        return;
                    } else if (status == 3) {
                        AppLogger.debug("SamDeviceManMdm3", "We have already had the lock");
                        return;
                    }
                    // Returns before the full enable and before saving; the lock is kept for this
                    // policy id.
                    disableKioskForPoliciesAndLogin();
                    return;
                }

                // False covers both the unchanged policy and the flags already applied in place;
                // either way only the saved copy is refreshed.
                if (!applyKioskPolicy(kioskModePolicy)) {
                    if (kioskModePolicy != null) {
                        applyFallbackPolicy(kioskModePolicy);
                    }
                    return;
                } else {
                    // Clears the saved copy so the following full enable starts from nothing.
                    disableKiosk(true);
                    if (lockManager.acquireLock("policy_", policyId) == 2) {
                        AppLogger.error("SamDeviceManMdm3", "Can not get kiosk mode lock with policy_ because " + lockManager.getLockOwner() + " has the lock.");
                        return;
                    }
                }
            } else {
                if (lockManager.acquireLock("policy_", policyId) == 2) {
                    AppLogger.error("SamDeviceManMdm3", "Can not get kiosk mode lock with policy_ because " + lockManager.getLockOwner() + " has the lock.");
                    return;
                }
            }

            List<String> apps = new ArrayList<>();
            if (policy.has("allowedApps")) {
                JSONArray array = policy.getJSONArray("allowedApps");
                apps.addAll(getAllowedApps(array));
            }

                // The receiver gets the new list before it is registered and before
                // enableKioskMode, so the enable result broadcast sees the current apps.
                if (allowedAppsReceiver == null) {
                    allowedAppsReceiver = new AllowedAppsReceiver(apps);
                } else {
                    allowedAppsReceiver.setAllowedApps(apps);
                }

                context.getApplicationContext().registerReceiver(allowedAppsReceiver, new IntentFilter("com.samsung.android.knox.intent.action.ENABLE_KIOSK_MODE_RESULT"));

            kioskMode.enableKioskMode();

            if (policy.has("allowNavigationBar")) {
                hideNavigationBar(!policy.getBoolean("allowNavigationBar"));
            }

            if (policy.has("allowMultiWindowMode")) {
                applyMultiWindowMode(policy.getBoolean("allowMultiWindowMode"));
            }

            if (policy.has("allowStatusBar")) {
                hideStatusBar(!policy.getBoolean("allowStatusBar"));
            }

            if (policy.has("allowTaskManager")) {
                kioskMode.allowTaskManager(policy.getBoolean("allowTaskManager"));
            }

            if (policy.has("allowAirCommandMode")) {
                applyAirCommandMode(policy.getBoolean("allowAirCommandMode"));
            }

            if (policy.has("allowAirViewMode")) {
                applyAirViewMode(policy.getBoolean("allowAirViewMode"));
            }

            if (policy.has("allowEdgeFunctions")) {
                applyEdgeFunctions(policy.getBoolean("allowEdgeFunctions"));
            }

            if (policy.has("allowLockScreen")) {
                applyLockScreen(policy.getBoolean("allowLockScreen"));
            }
        } catch (JSONException e) {
            // A JSONException is only logged, and the policy is still saved by the code below.
            AppLogger.error("SamDeviceManMdm3", "JSONException in enableKiosk: " + e.getMessage());
        } catch (SecurityException e) {
            // A SecurityException returns here, so a policy that Knox refused is not saved.
            AppLogger.error("SamDeviceManMdm3", "Security Exception at enableKiosk: " + e);
            return;
        }

        // Saving here lets the next call with the same JSON end early in applyKioskPolicy.
        if (kioskModePolicy != null) {
            applyFallbackPolicy(kioskModePolicy);
        }
    }

    /**
     * Removes every trace of the kiosk policy: the saved JSON, the auto-open package and the
     * default kiosk policies. It turns Knox kiosk off directly without looking at or releasing any
     * lock, then waits 2 s.
     */
    @Override
    public void enrollmentForce() {
        if(Util.isDeviceOwner(context)) {
            try {
                if (shouldForceKiosk(null)) {
                    DeviceManagerFactory.getInstance().createSensorManager(context).reportComplianceStatus();
                }
            } catch (JSONException e){
                AppLogger.error("SamDeviceManMdm3", "JSONException at enrollmentForce");
            } catch (NotSupportedException e) {
                AppLogger.errorWithException("SamDeviceManMdm3", "NotSupportedException at disableKiosk", e);
            }
        }
        if (isDeviceAdminActive()) {
            kioskMode.disableKioskMode();
        }
        preferenceStore.setLastKioskModeData("");
        preferenceStore.setAutoOpenPackageName(null);
        PolicyManager.removeDefaultPolicies("samsung_kiosk_mode");
        Util.sleepSafely(2000);
    }

    /**
     * Returns false when Knox refuses the change with a SecurityException.
     */
    @Override
    public boolean setDateTimeChangeEnabled(boolean allowDateTimeChanges, Util.InstanceType instanceType) {
        try {
            return dateTimePolicy.setDateTimeChangeEnabled(allowDateTimeChanges);
        } catch (SecurityException e) {
            AppLogger.verbose("SamDeviceManMdm3", "SecurityException at allowDateTimeChanges: " + e.getMessage());
        }
        return false;
    }

    /**
     * True when either this class's Knox kiosk or the createSensorManager manager reports that its
     * kiosk is active.
     */
    @Override
    public boolean isScreenLockSupported() {
        return isDeviceAdminActive() || DeviceManagerFactory.getInstance().createSensorManager(context).isDeviceAdminActive();
    }

    @Override
    public boolean isDateChangeAllowed() throws SecurityException {
        return dateTimePolicy.isDateTimeChangeEnabled();
    }

    /**
     * Stops the policy kiosk and clears the saved policy through disableKiosk(true). When the
     * policy forces kiosk, the request goes to the other manager instead.
     */
    @Override
    public void reportComplianceStatus() {
        disableKiosk(true);
    }
}
