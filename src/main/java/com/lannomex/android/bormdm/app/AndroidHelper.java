package com.lannomex.android.bormdm.app;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import app.devicepolicy.DeviceManager;
import app.policy2.PolicyManager;
import enrollment.SettingsManager;
import enrollment.SettingsProcessor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The agent helper: device, enrollment and session helpers. Most members stand in
 * {@link AdminTimestampStore}; this class adds the ones its callers use beyond those, mostly the
 * steps the availability checker runs.
 */
public class AndroidHelper extends AdminTimestampStore {
    private static final String TAG = "AndroidHelper";
    private static final String KEY_NETWORK_FLAG = "network_flag";
    private static final String KEY_LAST_DISABLED_TIME = "last_disabled_time";
    /** Keys PrefManager reads for an owed unlock and a pending stored setting. */
    private static final String KEY_LAST_PIN = "last_pin";
    private static final String KEY_STORED_SETTING_NAME = "stored_setting_name";

    /**
     * Set while the server has not been reached for longer than the connection timeout; kept for
     * the whole process and saved by saveState so a new process starts from the saved value.
     */
    private static Boolean networkFlag;

    public AndroidHelper(Context context) {
        super(context);
    }

    private PrefManager prefs() {
        if (preferences == null) {
            preferences = new PrefManager(context);
        }
        return preferences;
    }

    /**
     * The agent is activated once it holds device admin rights or owns the device or profile.
     */
    public boolean isActivated() {
        return isDeviceAdminActive() || Util.isDeviceOwner(context) || Util.isProfileOwner(context);
    }

    /**
     * The device id the server knows this device by.
     */
    public String getUdid() {
        return getDeviceSerial();
    }

    public int getAppVersionCode() {
        return getVersionCode();
    }

    public void sendBroadcastAction(String action) {
        context.sendBroadcast(new Intent(action));
    }

    public void sendLogs(Context context, long currentTime) {
        checkLogSendTimeBased(context, currentTime);
    }

    /**
     * The pending token is the push registration id that still has to reach the server.
     */
    public void sendPendingToken(String token) {
        sendGcmRegistrationId(token);
    }

    /**
     * The stored token is the Google Play device id (the GSF android id) that still has to reach
     * the server; null when it cannot be read.
     */
    public String getStoredToken() {
        return getAndroidId();
    }

    /**
     * Sends the Google Play device id; the send flag is cleared once the server has it.
     */
    public void sendStoredToken(String token) {
        sendGooglePlayDeviceId(token);
    }

    /**
     * Without the permissions the phone restriction manager needs, the screen is locked through
     * the device admin.
     */
    public void applyLockFallback() {
        if (!isDeviceAdminActive()) {
            AppLogger.warning(TAG, "applyLockFallback: device admin is not active");
            return;
        }
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        try {
            devicePolicyManager.lockNow();
        } catch (SecurityException e) {
            AppLogger.warning(TAG, "SecurityException in applyLockFallback");
        }
    }

    /**
     * An unlock is owed: the kiosk lock is released, the state is synced with the server and the
     * owed PIN is cleared.
     */
    public void sendPendingUnlock() {
        DeviceManager deviceManager = DeviceManagerFactory.getInstance().createDeviceManager(context);
        deviceManager.unlockDeviceKiosk();
        new SettingsManager(context).fetchAsync(false);
        prefs().getPrefs().edit().remove(KEY_LAST_PIN).commit();
    }

    /**
     * A setting stored under the given name in the user's settings file (JSON of the server's
     * settings) is processed as if it had just come from the server; once processed it is no
     * longer pending.
     */
    public void applyStoredSetting(String name) {
        String stored = prefs().getSettingsPrefs().getString(name, null);
        if (stored == null || stored.isEmpty()) {
            AppLogger.warning(TAG, "applyStoredSetting: nothing stored for " + name);
            return;
        }
        try {
            DeviceManager deviceManager = DeviceManagerFactory.getInstance().getDeviceManager(context);
            new SettingsProcessor(context, prefs(), new PolicyManager(context), deviceManager).processSettings(new JSONObject(stored));
            prefs().getPrefs().edit().remove(KEY_STORED_SETTING_NAME).commit();
        } catch (JSONException e) {
            AppLogger.errorWithException(TAG, "JSONException at applyStoredSetting", e);
        } catch (Exception e) {
            AppLogger.errorWithException(TAG, "Exception at applyStoredSetting", e);
        }
    }

    /**
     * Until the default settings and apps have come from the server once, a logged-in device with
     * network asks for all settings with the apps on every pass (EnrollmentClient sets the flag
     * once they arrive).
     */
    public void syncDeviceSettings() {
        PrefManager settings = prefs();
        if (settings.isLoggedIn() && !settings.isDefaultSettingsAndAppsRequested() && isNetworkAvailable()) {
            new SettingsManager(context).fetchAsync(true);
        }
    }

    /**
     * Not-granted permissions are only reported for a logged-in user on releases with runtime
     * permissions.
     */
    public boolean isNotGrantedCheckEnabled() {
        return needsRuntimePermissions() && prefs().isLoggedIn();
    }

    /**
     * The periodic step for a device that is not enrolled: remind the user to log in.
     */
    public void runPeriodicUpdate() {
        showLoginReminderNotification();
    }

    /**
     * An unenrolled device owner opens the enrollment screen while the screen is on.
     */
    public void startKioskEnrollment() {
        checkScreenAndEnroll();
    }

    /**
     * The loop counter restarts only while the device is online.
     */
    public boolean shouldResetCounter() {
        return isNetworkAvailable();
    }

    public void setNetworkFlag(boolean flag) {
        networkFlag = flag;
    }

    private boolean isNetworkFlagSet() {
        if (networkFlag == null) {
            networkFlag = Boolean.parseBoolean(prefs().getCommonPrefValue(KEY_NETWORK_FLAG));
        }
        return networkFlag;
    }

    /**
     * Shows the connection notification while the network flag is set.
     */
    public void sendConnectionAlert() {
        if (isNetworkFlagSet()) {
            showConnectionNotification();
        }
    }

    public void clearConnectionAlert() {
        cancelConnectionNotification();
    }

    public void saveState() {
        prefs().putCommonString(KEY_NETWORK_FLAG, String.valueOf(isNetworkFlagSet()));
    }

    /**
     * Records when device admin rights were lost.
     */
    public void setLastDisabledTime(Context context, long time) {
        new PrefManager(context).putCommonString(KEY_LAST_DISABLED_TIME, String.valueOf(time));
    }
}
