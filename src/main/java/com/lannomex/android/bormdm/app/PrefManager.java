package com.lannomex.android.bormdm.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.lannomex.android.bormdm.app.policy.LocationRestriction;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.List;
import java.util.Set;

/**
 * The agent's settings. Most members stand in {@link PreferenceStore}, which names its files
 * "PrefManager-..."; this class adds the settings its callers use beyond those, each stored under
 * one key in the same files. Many callers name a setting differently from PreferenceStore; those
 * members hand on to the PreferenceStore accessor, so a value written under one name is read under
 * the other.
 */
public class PrefManager extends PreferenceStore {

    public PrefManager(Context context) {
        super(context);
    }

    ////////////// AVAILABILITY CHECKER: intervals (minutes) and last run times (epoch ms)

    /** The alarm period of the availability checker in milliseconds, the stored check period. */
    public long getAvailabilityCheckerPeriod() {
        return getCheckPeriod();
    }

    public boolean isEnrolled() {
        return isEnrollSuccess();
    }

    public boolean isRegistered() {
        return isEnrollSuccess();
    }

    public long getLastPolicyRefreshTime() {
        return getLastPoliciesCheckTime();
    }

    public boolean setLastPolicyRefreshTime(long time) {
        return setLastPoliciesCheckTime(time);
    }

    /** Settings sync runs every update settings period. */
    public int getPeriodicSyncInterval() {
        return getUpdateSettingsPeriod();
    }

    public long getLastPeriodicSyncTime() {
        return getLastUpdateSettingsCheckTime();
    }

    public boolean setLastPeriodicSyncTime(long time) {
        return setLastUpdateSettingsCheckTime(time);
    }

    /** The periodic update runs for devices that are not enrolled, every not-logged-in period. */
    public int getPeriodicCheckInterval() {
        return getNotLoggedInPeriod();
    }

    public long getLastPeriodicCheckTime() {
        return getLastLoginStatusCheckTime();
    }

    public boolean setLastPeriodicCheckTime(long time) {
        return setLastLoginStatusCheckTime(time);
    }

    public int getAppDurationLogInterval() {
        return getAppUsageDurationLogPeriod();
    }

    public int getMaxAppCount() {
        return getAppUsageDurationMaxAppCount();
    }

    public long getLastAppDurationLogTime() {
        return getLastLogAppUsageDuration();
    }

    public boolean setLastAppDurationLogTime(long time) {
        return setLastLogAppUsageDuration(time);
    }

    public int getAppUsageLogInterval() {
        return getLastAppUsageLogPeriod();
    }

    public long getLastAppUsageLogTime() {
        return getLastAllAppUsagesLogTime();
    }

    public boolean setLastAppUsageLogTime(long time) {
        return setLastAllAppUsagesLogTime(time);
    }

    public long getLastBrightnessCheckTime() {
        return getLastBrightnessLogTime();
    }

    public boolean setLastBrightnessCheckTime(long time) {
        return setLastBrightnessLogTime(time);
    }

    public long getLastDailyTaskTime() {
        return getPrefs().getLong("last_daily_task_time", 0);
    }

    public boolean setLastDailyTaskTime(long time) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_daily_task_time", time);
        return editor.commit();
    }

    public long getLastMockLocationCheckTime() {
        return getLastMockGpsLogTime();
    }

    public boolean setLastMockLocationCheckTime(long time) {
        return setLastMockGpsLogTime(time);
    }

    /** Instant network data is sent every network log period. */
    public int getInstantDataUsageInterval() {
        return getNetworkLogPeriod();
    }

    public long getLastInstantDataUsageTime() {
        return getLastNetworkStatesLogTime();
    }

    public boolean setLastInstantDataUsageTime(long time) {
        return setLastNetworkStatesLogTime(time);
    }

    public long getLastNotGrantedCheckTime() {
        return getLastNotGrantedPermissionsLogTime();
    }

    public boolean setLastNotGrantedCheckTime(long time) {
        return setLastNotGrantedPermissionsLogTime(time);
    }

    /** The device snapshot and its retries are the agreement checks. */
    public long getLastDeviceSnapshotTime() {
        return getAgreementLastCheckTime();
    }

    public boolean setLastDeviceSnapshotTime(long time) {
        return setAgreementLastCheckTime(time);
    }

    public long getLastRetryTime() {
        return getAgreementLastTryTime();
    }

    public boolean setLastRetryTime(long time) {
        return setAgreementLastTryTime(time);
    }

    public boolean isRetryCompleted() {
        return isAgreementSentToServer();
    }

    /** The periodic beacon scan is the indoor log; a period of 0 turns it off. */
    public int getPinResetInterval() {
        return getIndoorLogPeriod();
    }

    public long getLastPinResetTime() {
        return getIndoorLogTime();
    }

    public boolean setLastPinResetTime(long time) {
        return setIndoorLogTime(time);
    }

    /** A periodic scan answers no push message, so the message id is cleared before it starts. */
    public boolean setPendingPasscode(String messageId) {
        return setIndoorLocationMessageId(messageId);
    }

    public int getLogIndoorPeriod() {
        return getIndoorLogPeriod();
    }

    public boolean setLogIndoorPeriod(Integer period) {
        return setIndoorLogPeriod(period == null ? 0 : period);
    }

    /** Logs are sent every log file send period. */
    public int getLogSendInterval() {
        return getLogFileSendPeriod();
    }

    public long getLastLogTime() {
        return getLastLogFileSendTime();
    }

    /** The device state (cpu, ram, storage) is logged every log check period. */
    public int getDiagnosticInterval() {
        return getLogCheckPeriod();
    }

    public long getLastDiagnosticTime() {
        return getLastLogCheckTime();
    }

    public boolean setLastDiagnosticTime(long time) {
        return setLastLogCheckTime(time);
    }

    public int getContactUploadInterval() {
        return getContactBackupPeriod();
    }

    /** Minutes between contact syncs (0: off); stored under the key getContactBackupPeriod reads. */
    public boolean setContactUploadInterval(int minutes) {
        return getPrefs().edit().putInt("contact_backup_period", minutes).commit();
    }

    public long getLastContactUploadTime() {
        return getLastContactsBackupTime();
    }

    public boolean setLastContactUploadTime(long time) {
        return setLastContactsBackupTime(time);
    }

    public int getResumeDownloadInterval() {
        return getResumeDownloadsCheckPeriod();
    }

    public long getLastResumeDownloadTime() {
        return getLastResumeDownloadsCheckTime();
    }

    public boolean setLastResumeDownloadTime(long time) {
        return setLastResumeDownloadsCheckTime(time);
    }

    /** The Play Store update alert shares the update alarm's period and last alert time. */
    public int getUpdateAlertInterval() {
        return getUpdateAlarmPeriod();
    }

    public long getLastUpdateAlertTime() {
        return getLastAlertNewVersionCheckTime();
    }

    public boolean setLastUpdateAlertTime(long time) {
        return setLastAlertNewVersionCheckTime(time);
    }

    public int getLastVersionCode() {
        return getLastAppVersion();
    }

    public boolean setLastVersionCode(int versionCode) {
        return setLastAppVersion(versionCode);
    }

    /** Minutes without a server connection before the connection alert starts. */
    public int getConnectionTimeoutInterval() {
        return getLastConnectionAllowedOfflineTime();
    }

    public boolean setOfflineWarningTime(Integer minutes) {
        return setLastConnectionAllowedOfflineTime(minutes);
    }

    public int getAbortInterval() {
        return getLastConnectionAlertPeriod();
    }

    public long getLastAbortTime() {
        return getLastConnectionAlertTime();
    }

    public boolean setLastAbortTime(long time) {
        return setLastConnectionAlertTime(time);
    }

    ////////////// LOCATION UPLOAD

    public boolean isLocationUploadEnabled() {
        return isPeriodicLocationEnabled();
    }

    public boolean isLocationTrackingEnabled() {
        return isPeriodicLocationEnabled();
    }

    /**
     * The periodic location period; while only the location policy turns tracking on (period
     * -1), the profile location period is used.
     */
    public int getLocationUploadInterval() {
        int period = getPeriodicLocationPeriod();
        return period != -1 ? period : getProfileLocationPeriod();
    }

    public long getLastLocationUploadTime() {
        return getLastLocationCheckTime();
    }

    public boolean setLastLocationUploadTime(long time) {
        return setLastLocationCheckTime(time);
    }

    public boolean setLocationUploadTimestamp(long time) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("location_upload_timestamp", time);
        return editor.commit();
    }

    /** Milliseconds since the last location upload, 0 before the first one. */
    public long getLocationTimeDiff() {
        long last = getPrefs().getLong("location_upload_timestamp", 0);
        return last == 0 ? 0 : System.currentTimeMillis() - last;
    }

    /** Null when no geofence list is stored. */
    public List<LocationRestriction> getLocationRestrictions() {
        return getAllGeofencesList();
    }

    public boolean hasLocationRestrictions() {
        return getAllGeofencesList() != null;
    }

    ////////////// SECONDARY UPLOAD

    public boolean isSecondaryUploadEnabled() {
        return getPrefs().getBoolean("secondary_upload_enabled", false);
    }

    public int getSecondaryUploadInterval() {
        return getPrefs().getInt("secondary_upload_interval", 60);
    }

    public long getLastSecondaryUploadTime() {
        return getPrefs().getLong("last_secondary_upload_time", 0);
    }

    public boolean setLastSecondaryUploadTime(long time) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_secondary_upload_time", time);
        return editor.commit();
    }

    /** The time of the last secondary upload, set through setSecondaryUploadTimestamp. */
    public long getLastSecondaryUpload() {
        return getPrefs().getLong("secondary_upload_timestamp", 0);
    }

    public boolean setSecondaryUploadTimestamp(long time) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("secondary_upload_timestamp", time);
        return editor.commit();
    }

    ////////////// DEVICE STATE REPORTS

    public float getLastBatteryLevel() {
        return getLastDataUsage();
    }

    public boolean setLastBatteryLevel(float level) {
        return setLastDataUsage(level);
    }

    public int getCriticalBatteryPercentage() {
        return getDataThreshold();
    }

    public float getLastRamUsage() {
        return getLastMemoryUsage();
    }

    public boolean setLastRamUsage(float usage) {
        return setLastMemoryUsage(usage);
    }

    public int getCriticalRamUsage() {
        return getRamThreshold();
    }

    ////////////// TOKENS AND SERVER SYNC

    /** A push registration id waits to be sent. */
    public boolean hasPendingToken() {
        return isSendGcmRegId();
    }

    public String getPendingToken() {
        return getRegistrationId();
    }

    /** A Google Play device id waits to be sent. */
    public boolean hasStoredToken() {
        return isSendGooglePlayDeviceId();
    }

    /** The reset password token; "Delivered" once the server has it. */
    public String getResetPasswordToken() {
        return getSetPasswordToken();
    }

    public boolean setResetPasswordToken(String token) {
        return setSetPasswordToken(token);
    }

    public String getResetTokenStatus() {
        return getSetPasswordTokenOnServer();
    }

    public boolean setResetTokenStatus(String status) {
        return setPasswordTokenOnServer(status);
    }

    public long getLastResetTokenTime() {
        return getLastPasswordTokenCheckTime();
    }

    public boolean setLastResetTokenTime(long time) {
        return setLastPasswordTokenCheckTime(time);
    }

    public long getServerSyncTime() {
        return getCommonPrefs().getLong("server_sync_time", 0);
    }

    public boolean setServerSyncTime(long time) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putLong("server_sync_time", time);
        return editor.commit();
    }

    /**
     * A random string made once (32 hex digits from SecureRandom) and kept, so it stays equal to
     * the access key once the server has accepted it.
     */
    public String getRandomString() {
        String value = getCommonPrefs().getString("random_string", null);
        if (value == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                builder.append(String.format("%02x", b));
            }
            value = builder.toString();
            final SharedPreferences.Editor editor = getCommonPrefs().edit();
            editor.putString("random_string", value);
            editor.commit();
        }
        return value;
    }

    public String getAccessKey() {
        return getCommonPrefs().getString("access_key", null);
    }

    public boolean setAccessKey(String accessKey) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString("access_key", accessKey);
        return editor.commit();
    }

    ////////////// LOOP COUNTER, UPGRADE RESET, SERVICES

    public int getLoopCount() {
        return getCommonPrefs().getInt("loop_count", 0);
    }

    public boolean setLoopCount(int count) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putInt("loop_count", count);
        return editor.commit();
    }

    public boolean isResetPending() {
        return getCommonPrefs().getBoolean("reset_pending", false);
    }

    public boolean setResetPending(boolean pending) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("reset_pending", pending);
        return editor.commit();
    }

    public boolean isAlwaysRunningEnabled() {
        return getPrefs().getBoolean("always_running_enabled", false);
    }

    public boolean hasStoredSetting() {
        return getPrefs().contains("stored_setting_name");
    }

    public String getStoredSettingName() {
        return getPrefs().getString("stored_setting_name", null);
    }

    ////////////// LOST MODE, LOCK AND UNLOCK

    /** Lost mode is on while a lost-mode password is set; "-1" means none. */
    public String getLockLabel() {
        return getPelleTiaPassword();
    }

    public String getLockTaskState() {
        return getPelleTiaPassword();
    }

    /** Lost-mode state waits to be sent to the server. */
    public boolean isPelleTiaSettingEnabled() {
        return getPelleTiaNeedsToBeSent();
    }

    public boolean isLockedToMobivisor() {
        return isLockedToMdmApp();
    }

    public boolean isLockedToMdm() {
        return isLockedToMdmApp();
    }

    public boolean setLockedToSelf(boolean locked) {
        return setLockedToMdmApp(locked);
    }

    /** The kiosk lock of a locked-out device. */
    public boolean setKioskActive(boolean active) {
        return setLockedOutDevice(active);
    }

    public boolean isLocked() {
        return isLockedOutDevice();
    }

    /** -1 when no lock state is to be applied. */
    public boolean setLockState(int state) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("lock_state", state);
        return editor.commit();
    }

    public boolean isLockStateEnabled() {
        return getPrefs().getInt("lock_state", -1) != -1;
    }

    public boolean isLockCommandEnabled() {
        return getPrefs().getBoolean("lock_command_enabled", false);
    }

    public boolean isLockRequested() {
        return getPrefs().getBoolean("lock_requested", false);
    }

    /** A non-empty PIN means an unlock is still to be sent. */
    public String getLastPin() {
        return getPrefs().getString("last_pin", "");
    }

    /** Null when no unlock is pending. */
    public String getPendingUnlockPassword() {
        return getPrefs().getString("pending_unlock_password", null);
    }

    public int getPendingUnlockType() {
        return getPrefs().getInt("pending_unlock_type", -1);
    }

    public long getPendingUnlockTime() {
        return getPrefs().getLong("pending_unlock_time", 0);
    }

    public int getPendingUnlockMode() {
        return getPrefs().getInt("pending_unlock_mode", 0);
    }

    public boolean clearPendingUnlock() {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove("pending_unlock_password");
        editor.remove("pending_unlock_type");
        editor.remove("pending_unlock_time");
        editor.remove("pending_unlock_mode");
        return editor.commit();
    }

    /**
     * The unlock password is stored as a number under "unlock_password"; a password that is not a
     * number is refused (false) and nothing is written.
     */
    public boolean setUnlockPassword(String password) {
        try {
            return setUnlockPassword(Integer.parseInt(password.trim()));
        } catch (NumberFormatException e) {
            AppLog.warn("PrefManager", "setUnlockPassword: not a number");
            return false;
        }
    }

    public boolean setUnlockType(int type) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("unlock_type", type);
        return editor.commit();
    }

    public boolean setUnlockTime(long time) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("unlock_time", time);
        return editor.commit();
    }

    public boolean setUnlockMode(int mode) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("unlock_mode", mode);
        return editor.commit();
    }

    ////////////// POLICIES

    public Set<String> getSuspendedPackages() {
        return getSuspendList();
    }

    public boolean addSuspendedPackages(Set<String> packages) {
        return addSuspendedApps(packages);
    }

    public boolean removeSuspendedPackages(Set<String> packages) {
        return removeSuspendedApps(packages);
    }

    /** The stored exchange configuration, null when none is stored. */
    public JSONObject getAllowedApps() {
        return getCurrentExchangeConfig();
    }

    public boolean isSystemAppsActivated() {
        return isActivateAllSystemApps();
    }

    public boolean isSecureVpnConfigured() {
        return isSecureVpnIsLaunched();
    }

    public boolean setSecureVpnConfigured(boolean configured) {
        return setSecureVpnIsLaunched(configured);
    }

    public boolean isEncryptionRequired() {
        return isRequireEncryption();
    }

    public boolean saveEncryptionRequired(boolean required) {
        return setRequireEncryption(required);
    }

    public boolean removeFromAppParentBlacklist(String userid, String packageName) {
        return removeFromParentBlacklist(userid, packageName);
    }

    ////////////// COMPLIANCE

    /** The compliance flags as a JSON object string, "{}" when none are set. */
    public String getComplianceStatus() {
        return getCompliance();
    }

    public String getLastSentComplianceStatus() {
        return getComplianceLastData();
    }

    public boolean setLastSentComplianceStatus(String status) {
        return setComplianceLastData(status);
    }

    public boolean isOsVersionCheckEnabled() {
        return isComplianceOsExist();
    }

    ////////////// MESSAGING KEYS

    public long getKeyCreateTime() {
        return getPrivateKeyCreateTime();
    }

    ////////////// SELF UPDATE

    /** "" when no update URL is set. */
    public String getCustomUpdateUrl() {
        return getUpdateAlarmUrl();
    }

    /** 10 shows a notification, 20 a dialog. */
    public int getUpdateMessageType() {
        return getUpdateAlarmType();
    }

    /** Self update attempts before the queued update is discarded. */
    public int getMaxUpdateRetryCount() {
        return getPrefs().getInt("max_update_retry_count", 5);
    }

    ////////////// KIOSK

    /** The stored kiosk policy JSON, the same one the kiosk mode policy keeps; "" when none. */
    public String getKioskPolicy() {
        return getLastKioskModeData();
    }

    public boolean setKioskPolicy(String kioskPolicy) {
        return setLastKioskModeData(kioskPolicy);
    }

    /** The lost-mode password; "-1" while lost mode is off. */
    public String getPelleTiaState() {
        return getPelleTiaPassword();
    }

    public boolean setKioskLocked(boolean locked) {
        return setLockedOutDevice(locked);
    }

    public boolean isKioskSuspended() {
        return getPrefs().getBoolean("kiosk_suspended", false);
    }

    public boolean isKioskRefreshSuspended() {
        return getPrefs().getBoolean("kiosk_refresh_suspended", false);
    }

    /** The package the kiosk starts by itself; null for none. */
    public boolean setAutoStartApp(String packageName) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("auto_start_app", packageName);
        return editor.commit();
    }

    public boolean setSystemAppsEnabled(boolean enabled) {
        return setActivateAllSystemApps(enabled);
    }

    ////////////// PROXY, VPN AND EXCHANGE

    public JSONObject getProxyConfig() {
        return getCurrentProxyConfig();
    }

    public boolean setProxyConfig(JSONObject proxyConfig) {
        return setCurrentProxyConfig(proxyConfig);
    }

    /** The management server, which the proxy always lets through. */
    public String getProxyUrl() {
        return getServerUrl();
    }

    public boolean setVpnServerAddress(String serverAddress) {
        return setVpnServerName(serverAddress);
    }

    public JSONObject getExchangeConfiguration() {
        return getCurrentExchangeConfig();
    }

    public boolean setExchangeConfiguration(JSONObject exchangeConfig) {
        return setCurrentExchangeConfig(exchangeConfig);
    }

    public JSONArray getMultipleExchangeConfigurations() {
        return getMultipleExchangeConfig();
    }

    public boolean addExchangeConfiguration(JSONObject exchangeConfig) {
        return addMultipleExchangeConfig(exchangeConfig);
    }

    public boolean removeExchangeConfiguration(JSONObject exchangeConfig) {
        return mergeMultipleExchangeConfig(exchangeConfig);
    }
}
