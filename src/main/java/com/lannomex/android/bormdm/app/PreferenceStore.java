/*
 * Persists the agent's settings and state in Android SharedPreferences spread over three kinds of
 * file: a common file with a fixed name, a per-user file whose name ends in the stored user_name,
 * and a base file used for the imei. Construction chooses the storage context. On API 30 and later
 * that is device protected storage, and on first use the preference files and databases are moved
 * there from credential protected storage. Almost every member reads or writes one key. Lists are
 * kept as delimiter-joined strings, string sets or JSON text, and are updated by reading, changing
 * and writing back the whole value. getPrefs looks up the user name on every call, so changing
 * user_name sends all later per-user reads and writes to another file.
 */
package com.lannomex.android.bormdm.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lannomex.android.bormdm.app.brisaro.BrisaRoHelper;
import com.lannomex.android.bormdm.app.policy.LocationRestriction;
import com.deskcenter.mobile.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.beacon2.BeaconSummary;
import location.LocationPolicy;
import app.devicestate.LogWriter;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every setter here calls commit(), which writes to disk before it returns, so a caller on the
 * main thread waits for the write; only clearPrefFiles and clearPreferencesFor use apply(), which
 * returns before the data reaches disk.
 */
public class PreferenceStore {
    /**
     * The context returned by getStorageContext, not necessarily the one passed in; every
     * preference file and the package lookup in getLastLocalPnsTime go through it, so on API 30+
     * it points at device protected storage unless switching failed.
     */
    private final Context appContext;
    /**
     * Prefix for the file names built by getPrefs, getCommonPrefs, getBasePrefs and
     * clearPreferencesFor. moveSharedPrefs, getCommonPrefs(Context) and clearPrefFiles spell out
     * "PrefManager" literally, so all of them find the same files only while this value stays
     * "PrefManager".
     */
    private String prefKeyPrefix = "PrefManager";
    /**
     * Built from the constructor's context rather than appContext; used for the app version code
     * in the registration methods and to cancel the connection notification.
     */
    private final AndroidHelper appHelper;
    /**
     * Obtained from LogWriter the first time a rotation size or count is committed, then reused to
     * push each later value to the running writer.
     */
    private LogWriter logRotationManager;

    /**
     * The first construction on API 30+ can run the whole migration inside this call, moving files
     * before the constructor returns.
     */
    public PreferenceStore(Context context) {
        // appContext is assigned before appHelper, but the migration path touches neither field;
        // it works only with the contexts handed to it and getCommonPrefs(Context).
        appContext = getStorageContext(context);
        appHelper = new AndroidHelper(context);
    }

    /**
     * Moves the preference files, including the per-user settings file, from credential protected
     * storage into device protected storage. The base file goes first. The per-user files come
     * next, so their names are read from the common file while that file still sits in the old
     * location. The common file is moved last.
     */
    private void moveSharedPrefs(Context deContext, Context ceContext) {
        // The base file has nothing after the dash, so while user_name is empty the per-user name
        // computed on the next step is this same name again.
        deContext.moveSharedPreferencesFrom(ceContext.getApplicationContext(), "PrefManager-");
        try {
            // The per-user name comes from user_name in the common file still sitting in
            // credential storage; any exception from this move, for example from a name the
            // framework refuses as a file name, goes to the catch.
            deContext.moveSharedPreferencesFrom(ceContext.getApplicationContext(), "PrefManager-" + getCommonPrefs(ceContext.getApplicationContext()).getString("user_name", ""));
        } catch (Exception e) {
            // The catch blanks user_name in the old common file, so the settings name on the later
            // step becomes "-settings" and the common file moved last carries the blank name with
            // it.
            SharedPreferences.Editor editor = getCommonPrefs(ceContext.getApplicationContext()).edit();
            editor.putString("user_name", "");
            editor.commit();
            AppLog.warn("PrefManager", "username error");
        }
        // The settings file is named "<user_name>-settings" without the PrefManager prefix, which
        // is the same name getSettingsName builds.
        deContext.moveSharedPreferencesFrom(ceContext.getApplicationContext(), getCommonPrefs(ceContext.getApplicationContext()).getString("user_name", "") + "-settings");
        deContext.moveSharedPreferencesFrom(ceContext.getApplicationContext(), "PrefManager-common");
    }

    /**
     * Preference files move first, then the databases. The migrated flag is set only after every
     * move returned; an exception escapes to getStorageContext, which falls back to the given
     * context, and with the flag still unset the next construction tries again.
     */
    public void migrateToDeviceProtectedStorage(Context deContext, Context ceContext) {
        moveSharedPrefs(deContext, ceContext);
        // listFiles() returns null if the directory is missing or unreadable. The loop then runs
        // over an empty array.
        File[] databaseFiles = ceContext.getDatabasePath("policy.db").getParentFile().listFiles();
        for (File file : databaseFiles != null ? databaseFiles : new File[0]) {
            String name = file.getName();
            // Files whose names start with these two prefixes stay in credential storage; every
            // other entry in the directory holding policy.db is passed to moveDatabaseFrom by its
            // own name.
            if (!name.startsWith("com.google.android.datatransport") && !name.startsWith("google_app_measurement")) {
                deContext.moveDatabaseFrom(ceContext.getApplicationContext(), name);
            }
        }
        Util.setPreferencesMigrated(true);
    }

    /**
     * On API 30+ the preferences live in device protected storage; they are moved there once.
     */
    public Context getStorageContext(Context context) {
        // Whenever the device protected context cannot be used, the caller's context is returned,
        // and the preferences then stay in credential protected storage, which Android makes
        // readable only after the first unlock.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            UserManager userManager = (UserManager) context.getSystemService("user");
            try {
                Context deviceContext = context.createDeviceProtectedStorageContext();
                // Runs only while Util reports no finished migration and migration is not
                // disabled; migrateToDeviceProtectedStorage sets the flag at its end, so later
                // constructions skip straight to returning the new context.
                if (!Util.isPreferencesMigrated() && !Util.isMigrationDisabled()) {
                    migrateToDeviceProtectedStorage(deviceContext, context);
                }
                return deviceContext;
            } catch (NoSuchMethodError e) {
                AppLog.error("PrefManager", "Not Found Method in setDeviceEncryptedContext" + e);
                return context;
            } catch (Exception e) {
                AppLog.error("PrefManager", "Unknown Error in setDeviceEncryptedContext" + e);
                return context;
            }
        }
        return context;
    }

    /**
     * Opens "PrefManager-<user_name>" on each call, reading user_name from the common file; with
     * no user name stored this is "PrefManager-", the same file getBasePrefs opens.
     */
    @SuppressLint("InlinedApi")
    protected SharedPreferences getPrefs() {
        SharedPreferences preferences;
        try {
            preferences = appContext.getSharedPreferences(prefKeyPrefix + "-" + getUserName(), Context.MODE_PRIVATE);
        } catch (Exception e) {
            // If opening fails, clearSession wipes the login state including user_name, so the
            // retry opens the file for the empty name; the toast tells the user to log in again.
            clearSession();
            preferences = appContext.getSharedPreferences(prefKeyPrefix + "-" + getUserName(), Context.MODE_PRIVATE);
            Toast.makeText(appContext, R.string.login_again, Toast.LENGTH_LONG).show();
        }
        return preferences;
    }

    /**
     * The name has no user part, so values kept here stay readable when user_name changes.
     */
    @SuppressLint("InlinedApi")
    protected SharedPreferences getCommonPrefs() {
        return appContext.getSharedPreferences(prefKeyPrefix + "-common", Context.MODE_PRIVATE);
    }

    /**
     * Holds the imei. Its name equals what getPrefs builds while no user name is stored, so in
     * that state both methods share one file.
     */
    @SuppressLint("InlinedApi")
    protected SharedPreferences getBasePrefs() {
        return appContext.getSharedPreferences(prefKeyPrefix + "-", Context.MODE_PRIVATE);
    }

    /**
     * Opens the common file through any given context; moveSharedPrefs uses it on the credential
     * storage context to read user_name before the files move.
     */
    public SharedPreferences getCommonPrefs(Context context) {
        return context.getSharedPreferences("PrefManager-common", Context.MODE_PRIVATE);
    }


    /**
     * An empty set is stored as null, which removes the key. Storing the empty joined string
     * instead would read back through getSuspendList as a set holding one empty string, since
     * "".split(",") gives one empty element.
     */
    private boolean saveSuspendList(Set<String> list) {
        SharedPreferences.Editor editor = getPrefs().edit();
        if (list.isEmpty()) {
            editor.putString("suspend_list", null);
        } else {
            // Package names are joined with commas, so an entry that itself contains a comma would
            // read back as two entries.
            String string = TextUtils.join(",", list);
            editor.putString("suspend_list", string);
        }
        return editor.commit();
    }


    /**
     * Shared by getLastConnectionAllowedOfflineTime and the null case of its setter, so the stored
     * default and the reset value stay equal.
     */
    private int getDefaultOfflineTime() {
        return 4320;
    }

    /**
     * setUserName runs before setJwtToken, which goes through getPrefs. A null string removes the
     * key, so by then user_name is gone and that call opens the file for the empty name instead of
     * the name that made getPrefs fail; the token is therefore cleared in that file, not in the
     * former user's file.
     */
    private void clearSession() {
        setServerUrl(null);
        setUserName(null);
        setJwtToken(null);
        setJwtNoUserToken(null);
        setFirstTimeNoUser(false);
        setInitialLoginCompleted(false);
        setEnrollSuccess(false);
    }

    public boolean setPasswordTokenOnServer(String value) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("set_password_token_on_server", value);
        return editor.commit();
    }

    public boolean setLastAlertNewVersionCheckTime(long time) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_alert_new_version_check_time", time);
        return editor.commit();
    }

    /**
     * A null size becomes 6, the same value getLogRotateSize returns when nothing is stored.
     * LogWriter is told the new size only after the commit succeeds, so a failed write leaves both
     * the file and the running writer on the old value.
     */
    public boolean setLogRotateSize(Integer val) {
        if (val == null) val = 6;
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("log_rotate_size", val);

        if (editor.commit()) {
            if (logRotationManager == null)
                logRotationManager = LogWriter.getInstance(appContext);
            logRotationManager.setMaxFileSizeKb(val);
            return true;
        } else
            return false;

    }


    public boolean setUpdateAlarmType(int type) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("update_alarm_type", type);
        return editor.commit();
    }

    /**
     * Returns 10 until a type has been stored.
     */
    public int getUpdateAlarmType() {
        return getPrefs().getInt("update_alarm_type", 10);
    }


    /**
     * Each SCEP id owns two common keys: "scep_<id>" for the certificate JSON and "scep_date_<id>"
     * for the save time in epoch milliseconds. Both are written in one commit, so they change
     * together.
     */
    public boolean saveScepCertificate(String sepcId, JSONObject certificate) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        String certificateKey = "scep_" + sepcId;
        String dateKey = "scep_date_" + sepcId;
        editor.putString(certificateKey, certificate.toString());
        editor.putLong(dateKey, new Date().getTime());
        return editor.commit();
    }

    public String getScepCertificate(String sepcId) {
        String certificateKey = "scep_" + sepcId;
        return getCommonPrefs().getString(certificateKey, null);
    }

    /**
     * Returns 0 when nothing is saved, which isScepRenewalRequired treats as a save at the epoch,
     * giving a very large age.
     */
    public Long getScepDate(String sepcId) {
        String dateKey = "scep_date_" + sepcId;
        return getCommonPrefs().getLong(dateKey, 0);
    }

    /**
     * Removes both keys in one commit; removeScepCertificate calls this with the id plus
     * "_policy".
     */
    public boolean removeScepData(String sepcId) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        String certificateKey = "scep_" + sepcId;
        String dateKey = "scep_date_" + sepcId;
        editor.remove(certificateKey);
        editor.remove(dateKey);
        return editor.commit();
    }

    public boolean setLastAppVersion(int version) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putInt("last_app_version", version);
        return editor.commit();
    }

    /**
     * Returns 0 until a version is stored; the value sits in the common file and so is shared by
     * all users.
     */
    public int getLastAppVersion() {
        return getCommonPrefs().getInt("last_app_version", 0);
    }

    public boolean setLogTypesToKeep(String value) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("log_types_to_keep", value);
        return editor.commit();
    }

    /**
     * The "[]" default is returned as text and not parsed here.
     */
    public String getLogTypesToKeep() {
        return getPrefs().getString("log_types_to_keep", "[]");
    }

    /**
     * True as soon as the key exists, even when it holds "[]", which getLogTypesToKeep alone
     * cannot tell apart from nothing stored.
     */
    public boolean hasLogTypesToKeep() {
        return getPrefs().contains("log_types_to_keep");
    }

    public boolean setLogSendDozeMode(boolean logSendDozeMode) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("log_send_doze_mode", logSendDozeMode);
        return editor.commit();
    }

    public boolean isLogSendDozeMode() {
        return getPrefs().getBoolean("log_send_doze_mode", false);
    }

    /**
     * Puts " - " before every value, starting from the empty default: appending "a" and then "b"
     * stores " - a - b". The string only grows; nothing in this class trims it.
     */
    public boolean appendDebugValue(String value) {
        SharedPreferences settings = getCommonPrefs();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("debugging_value", settings.getString("debugging_value", "") + " - " + value);
        return editor.commit();
    }

    public boolean setUpdateAlarmUrl(String url) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("update_alarm_url", url);
        return editor.commit();
    }

    public String getUpdateAlarmUrl() {
        return getPrefs().getString("update_alarm_url", "");
    }

    public boolean setUpdateAlarmVersion(int version) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("update_alarm_version", version);
        return editor.commit();
    }

    public int getUpdateAlarmVersion() {
        // Returns -1 until a version has been stored.
        return getPrefs().getInt("update_alarm_version", -1);
    }

    public boolean setUpdateAlarmPeriod(int period) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("update_alarm_period", period);
        return editor.commit();
    }

    public int getUpdateAlarmPeriod() {
        return getPrefs().getInt("update_alarm_period", 0);
    }

    /**
     * A null period stores 525600, the same number getUpdateSettingsPeriod returns when the key is
     * absent, so to a reader a reset and a value that was never set look the same.
     */
    public boolean setUpdateSettingsPeriod(Integer period) {
        int val = period == null ? 525600 : period.intValue();
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("update_settings_period", val);
        return editor.commit();
    }

    public int getUpdateSettingsPeriod() {
        return getPrefs().getInt("update_settings_period", 525600);
    }

    /**
     * Returns null both when nothing is stored and when the stored text is not a JSON array.
     * setBeaconList always stores an array, so after any save this gives an array, possibly empty.
     */
    public JSONArray getBeaconList() {
        SharedPreferences preferences = getPrefs();
        JSONArray tempJsonArray = null;
        String jsonListString = preferences.getString("beacon_list", null);
        if (jsonListString != null) {
            try {
                tempJsonArray = new JSONArray(jsonListString);
            } catch (JSONException e) {
                AppLog.errorWithCause("PrefManager", "getSendBeaconList: ", e);
            }
        }
        return tempJsonArray;
    }

    public boolean isSecondaryProfileAllowed() {
        return getPrefs().getBoolean("secondary_profile_allowed", false);
    }

    public boolean setSecondaryProfileAllowed(boolean allowed) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("secondary_profile_allowed", allowed);
        return editor.commit();
    }

    public int getLastBrightnessLevel() {
        return getPrefs().getInt("last_brightness_level", 50);
    }

    public boolean setLastBrightnessLevel(int lastBrightnessLevel) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("last_brightness_level", lastBrightnessLevel);
        return editor.commit();
    }

    public boolean isAllowLogout() {
        return getPrefs().getBoolean("allow_logout", true);
    }

    public boolean setAllowLogout(boolean allow) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("allow_logout", allow);
        return editor.commit();
    }

    public boolean isVoipConfig() {
        return getPrefs().getBoolean("voip_config", true);
    }

    public boolean setVoipConfig(boolean voipconfig) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("voip_config", voipconfig);
        return editor.commit();
    }


    /**
     * Writes any caller-chosen key into the common file; a key that matches one of the named keys
     * in this class overwrites that value.
     */
    public boolean putCommonString(String key, String value) {
        SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString(key, value);
        return editor.commit();
    }


    /**
     * perUser true picks the current user's file through getPrefs, false the common file; the
     * long, boolean, float and int variants below use the same switch.
     */
    public boolean putScopedString(boolean perUser, String key, String value) {
        SharedPreferences prefs = perUser ? getPrefs() : getCommonPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public long getLastBrightnessLogTime() {
        return getPrefs().getLong("last_brightness_log_time", 0);
    }

    boolean setLastBrightnessLogTime(long lastBrightnessLogTime) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_brightness_log_time", lastBrightnessLogTime);
        return editor.commit();
    }

    public boolean putScopedLong(boolean perUser, String key, long value) {
        SharedPreferences prefs = perUser ? getPrefs() : getCommonPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public boolean putScopedBoolean(boolean perUser, String key, boolean value) {
        SharedPreferences prefs = perUser ? getPrefs() : getCommonPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public boolean putScopedFloat(boolean perUser, String key, float value) {
        SharedPreferences prefs = perUser ? getPrefs() : getCommonPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        return editor.commit();
    }


    public boolean isVoipSecure() {
        return getPrefs().getBoolean("voip_secure", false);
    }

    public boolean setVoipSecure(boolean voipsecure) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("voip_secure", voipsecure);
        return editor.commit();
    }

    /**
     * Each userid keeps its own list under "app_blacklist_<userid>" inside the current user's
     * file. A missing key gives an empty list, and every result is a new ArrayList, so callers can
     * add to it before saving.
     */
    public List<String> getAppBlacklist(String userid) {
        List<String> result = new ArrayList<>();
        String app_criteria = getPrefs().getString("app_blacklist_" + userid, null);
        if (app_criteria != null) {
            String[] split = app_criteria.split(",");
            result = new ArrayList<>(Arrays.asList(split));
        }
        return result;
    }

    /**
     * Returns true when no certificate is saved, when a needed field is missing or the saved text
     * cannot be parsed, when hostUrl, commonName or organization differ, or when at least
     * renewTime days (90 if absent) have passed since the save.
     */
    public boolean isScepRenewalRequired(String keyName, JSONObject jsonObject) {
        String certificate = getScepCertificate(keyName);

        if (certificate == null) return true;

        JSONObject certificateJson = null;
        try {
            certificateJson = new JSONObject(certificate);

            long savedDate = getScepDate(keyName);
            // Whole days since the save, rounded down: a save 95 days and 20 hours ago gives 95,
            // so with renewTime 90 the check 90 <= 95 is true; at 89 days and 23 hours it gives 89
            // and time alone does not require renewal.
            long duration = (new Date().getTime() - savedDate) / (1000 * 60 * 60 * 24);


            // getString throws when a field is missing on either side; that lands in the catch and
            // the method ends by returning true.
            boolean settingChanged = (!certificateJson.getString("hostUrl").equals(jsonObject.getString("hostUrl")) ||
                    !certificateJson.getString("commonName").equals(jsonObject.getString("commonName")) ||
                    !certificateJson.getString("organization").equals(jsonObject.getString("organization")));
            boolean timePassed = jsonObject.optInt("renewTime", 90) <= duration;

            return timePassed || settingChanged;

        } catch (JSONException e) {
            Log.e("PrefManager", "isRequireRenewScepCertificate: " + e.getMessage());
        }
        return true;
    }

    public boolean isPostProvisionCompleted() {
        return getCommonPrefs().getBoolean("post_provision_completed", false);
    }

    public boolean setPostProvisionCompleted(boolean completed) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("post_provision_completed", completed);
        return editor.commit();
    }

    /**
     * The agreement check and try times are kept per user, while the agreement name, id, path and
     * signing fields below sit in the common file and are shared by all users.
     */
    public long getAgreementLastCheckTime() {
        return getPrefs().getLong("agreement_last_check_time", 0);
    }

    public boolean setAgreementLastCheckTime(long agreementLastCheckTime) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("agreement_last_check_time", agreementLastCheckTime);
        return editor.commit();
    }

    public long getAgreementLastTryTime() {
        return getPrefs().getLong("agreement_last_try_time", 0);
    }

    public boolean setAgreementLastTryTime(long agreementLastTryTime) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("agreement_last_try_time", agreementLastTryTime);
        return editor.commit();
    }

    public String getAgreementName() {
        return getCommonPrefs().getString("agreement_name", null);
    }

    public boolean setAgreementName(String name) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString("agreement_name", name);
        return editor.commit();
    }


    public String getAgreementId() {
        return getCommonPrefs().getString("agreement_id", null);
    }

    public boolean setAgreementId(String id) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString("agreement_id", id);
        return editor.commit();
    }

    public String getAgreementPath() {
        return getCommonPrefs().getString("agreement_path", null);

    }

    public boolean setAgreementPath(String path) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString("agreement_path", path);
        return editor.commit();
    }

    public String getAgreementToBeSigned() {
        return getCommonPrefs().getString("agreement_to_be_signed", null);

    }

    public boolean setAgreementToBeSigned(String id) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString("agreement_to_be_signed", id);
        return editor.commit();
    }


    /**
     * Returns true until false has been stored.
     */
    public boolean isAgreementSentToServer() {
        return getCommonPrefs().getBoolean("agreement_sent_to_server", true);
    }

    public boolean setAgreementSentToServer(boolean sent) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("agreement_sent_to_server", sent);
        return editor.commit();
    }


    public String getIndoorLocationMessageId() {
        return getPrefs().getString("indoor_location_message_id", null);
    }

    public boolean setIndoorLocationMessageId(String id) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("indoor_location_message_id", id);
        return editor.commit();
    }

    public boolean isIndoorEnabled() {
        return getPrefs().getBoolean("indoor_enabled", false);
    }

    public boolean setIndoorEnabled(boolean indoorEnabled) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("indoor_enabled", indoorEnabled);
        return editor.commit();
    }

    /**
     * These last-check setters are package-private, so only code in this package can move the
     * check times.
     */
    long getLastBrowserHistoryCheckTime() {
        return getPrefs().getLong("last_browser_history_check_time", 0);
    }

    boolean setLastBrowserHistoryCheckTime(long lastBrowserHistoryCheckTime) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_browser_history_check_time", lastBrowserHistoryCheckTime);
        return editor.commit();
    }

    public boolean isLogBrowserHistory() {
        return getPrefs().getBoolean("log_browser_history", false);
    }

    public boolean setLogBrowserHistory(boolean logBrowserHistory) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("log_browser_history", logBrowserHistory);
        return editor.commit();
    }

    long getLastBrowserSearchesCheckTime() {
        return getPrefs().getLong("last_browser_searches_check_time", 0);
    }

    boolean setLastBrowserSearchesCheckTime(long lastBrowserSearchesCheckTime) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_browser_searches_check_time", lastBrowserSearchesCheckTime);
        return editor.commit();
    }

    /**
     * Reads the same key as getLastBrowserSearchesCheckTime, and setLastSearchesCheckTime writes
     * that key too, so the two pairs share one value.
     */
    long getLastSearchesCheckTime() {
        return getPrefs().getLong("last_browser_searches_check_time", 0);
    }

    boolean setLastSearchesCheckTime(long lastSearchesCheckTime) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_browser_searches_check_time", lastSearchesCheckTime);
        return editor.commit();
    }

    public boolean isLogBrowserSearch() {
        return getPrefs().getBoolean("log_browser_search", false);
    }

    public boolean setLogBrowserSearch(boolean logBrowserSearch) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("log_browser_search", logBrowserSearch);
        return editor.commit();
    }

    public long getLastMockGpsLogTime() {
        return getPrefs().getLong("last_mock_gps_log_time", 0);
    }

    boolean setLastMockGpsLogTime(long lastMockGpsLogTime) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_mock_gps_log_time", lastMockGpsLogTime);
        return editor.commit();
    }

    long getLastNetworkStatesLogTime() {
        return getPrefs().getLong("last_network_states_log_time", 0);
    }

    boolean setLastNetworkStatesLogTime(long lastNetworkStatesLogTime) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_network_states_log_time", lastNetworkStatesLogTime);
        return editor.commit();
    }

    /**
     * Returns -1 until a time is stored, unlike the 0 default of the other log times here, and is
     * kept in the common file rather than per user.
     */
    public long getLastAppNetworkLogTime() {
        return getCommonPrefs().getLong("last_app_network_log_time", -1);
    }

    public boolean setLastAppNetworkLogTime(long lastAppNetworkLogTime) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putLong("last_app_network_log_time", lastAppNetworkLogTime);
        return editor.commit();
    }

    public long getLastNotGrantedPermissionsLogTime() {
        return getPrefs().getLong("last_not_granted_permissions_log_time", 0);
    }

    boolean setLastNotGrantedPermissionsLogTime(long lastNotGrantedPermissionsLogTime) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_not_granted_permissions_log_time", lastNotGrantedPermissionsLogTime);
        return editor.commit();
    }

    public long getLastPoliciesCheckTime() {
        return getPrefs().getLong("last_policies_check_time", 0);
    }

    boolean setLastPoliciesCheckTime(long lastPoliciesCheckTime) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_policies_check_time", lastPoliciesCheckTime);
        return editor.commit();
    }

    long getLastLoginStatusCheckTime() {
        return getPrefs().getLong("last_login_status_check_time", 0);
    }

    boolean setLastLoginStatusCheckTime(long lastLoginStatusCheckTime) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_login_status_check_time", lastLoginStatusCheckTime);
        return editor.commit();
    }

    public long getIndoorLogTime() {
        return getPrefs().getLong("indoor_log_time", 0);
    }

    public boolean setIndoorLogTime(long logTime) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("indoor_log_time", logTime);
        return editor.commit();
    }

    /**
     * The period is common while indoor_log_time is per user, so a newly stored user name starts
     * with a log time of 0 and the existing period.
     */
    public int getIndoorLogPeriod() {
        return getCommonPrefs().getInt("indoor_log_period", 0);
    }

    public boolean setIndoorLogPeriod(int period) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putInt("indoor_log_period", period);
        return editor.commit();
    }

    /**
     * The default is 5 * 60 * 1000 = 300000. The key is spelled "check_peroid", and values already
     * stored can only be read back under that exact spelling.
     */
    public int getCheckPeriod() {
        return getPrefs().getInt("check_peroid", 5 * 60 * 1000);
    }

    public boolean setCheckPeriod(int checkPeriod) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("check_peroid", checkPeriod);
        return editor.commit();
    }

    /**
     * Returns -1 until an id has been stored.
     */
    public int getLastCallLogId() {
        return getPrefs().getInt("last_call_log_id", -1);
    }

    public boolean setLastCallLogId(int id) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("last_call_log_id", id);
        return editor.commit();
    }

    public long getLastUpdateSettingsCheckTime() {
        return getPrefs().getLong("last_update_settings_check_time", 0);
    }

    boolean setLastUpdateSettingsCheckTime(long lastUpdateSettingsCheckTime) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_update_settings_check_time", lastUpdateSettingsCheckTime);
        return editor.commit();
    }

    /**
     * setDebugLogLevel maps null to 40, the same value returned before any level is stored.
     */
    public int getDebugLogLevel() {
        return getPrefs().getInt("debug_log_level", 40);
    }

    public boolean setDebugLogLevel(Integer level) {
        int value = level == null ? 40 : level.intValue();
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("debug_log_level", value);
        return editor.commit();
    }

    /**
     * A stored 0 or a missing key is answered with the current time without saving it, so every
     * call before the first save returns a later time.
     */
    public long getLastSearchesLogDate() {
        long lastSearchesLogDate = getPrefs().getLong("last_searches_log_date", 0);
        if (lastSearchesLogDate == 0) {
            return new Date().getTime();
        }
        return lastSearchesLogDate;
    }

    public boolean setLastSearchesLogDate(long lastSearchesLogDate) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_searches_log_date", lastSearchesLogDate);
        return editor.commit();
    }

    public long getLastHistoryLogDate() {
        long lastHistoryLogDate = getPrefs().getLong("last_history_log_date", 0);
        if (lastHistoryLogDate == 0) {
            return new Date().getTime();
        }
        return lastHistoryLogDate;
    }

    public boolean setLastHistoryLogDate(long lastHistoryLogDate) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_history_log_date", lastHistoryLogDate);
        return editor.commit();
    }

    public boolean isLogAllAppsAtTick() {
        return getPrefs().getBoolean("log_all_apps_at_tick", false);
    }

    public boolean setLogAllAppsAtTick(boolean logAllAppsAtTick) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("log_all_apps_at_tick", logAllAppsAtTick);
        return editor.commit();
    }

    /**
     * Returns 300 when nothing is stored. This class has no dedicated setter for the key;
     * putScopedLong with perUser true writes it as a long, which is the type this getter reads.
     */
    long getAppBlockCheckPeriod() {
        return getPrefs().getLong("app_block_check_period", 300);
    }

    public boolean isDefaultSettingsAndAppsRequested() {
        return getCommonPrefs().getBoolean("default_settings_and_apps_requested", false);
    }

    public boolean setDefaultSettingsAndAppsRequested(boolean isDefaultSettingsAndAppsRequested) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("default_settings_and_apps_requested", isDefaultSettingsAndAppsRequested);
        return editor.commit();
    }

    /**
     * Returns null when nothing is stored. The anonymous TypeToken subclass keeps the generic
     * element type, so Gson builds LocationRestriction objects rather than generic maps.
     */
    public List<LocationRestriction> getAllGeofencesList() {

        String geofencesString = getPrefs().getString("all_geofences_list", null);

        if (geofencesString == null)
            return null;

        Gson gson = new Gson();
        Type type = new TypeToken<List<LocationRestriction>>() {
        }.getType();
        List<LocationRestriction> result = gson.fromJson(geofencesString, type);
        return result;
    }

    /**
     * Gson writes a null list as the text "null", which getAllGeofencesList reads back as null.
     */
    public boolean setGeofences(List<LocationRestriction> smartRestrictions) {
        Gson gson = new Gson();
        String jsonMapList = gson.toJson(smartRestrictions);
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("all_geofences_list", jsonMapList);
        return editor.commit();
    }

    /**
     * Returns true until false has been stored.
     */
    public boolean isGeofenceServicesRunning() {
        return getPrefs().getBoolean("geofence_services_running", true);
    }

    public boolean setGeofenceServicesRunning(boolean geofenceServicesRunning) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("geofence_services_running", geofenceServicesRunning);
        return editor.commit();
    }


    public String getPelleTiaDescription() {
        return getCommonPrefs().getString("lost_mode_description", null);
    }

    public boolean setPelleTiaDescription(String description) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString("lost_mode_description", description);
        return editor.commit();
    }

    /**
     * Returns "-1" when no password is stored.
     */
    public String getPelleTiaPassword() {
        return getCommonPrefs().getString("lost_mode_password", "-1");
    }

    public boolean setPelleTiaPassword(String pelleTiaPassword) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString("lost_mode_password", pelleTiaPassword);
        return editor.commit();
    }

    public String getPelleTiaNumber() {
        return getCommonPrefs().getString("lost_mode_number", null);
    }

    public boolean setPelleTiaNumber(String number) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString("lost_mode_number", number);
        return editor.commit();
    }

    public boolean getPelleTiaNeedsToBeSent() {
        return getCommonPrefs().getBoolean("lost_mode_needs_to_be_sent", false);
    }

    public boolean setPelleTiaNeedsToBeSent(boolean pelleTiaNeedsToBeSent) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("lost_mode_needs_to_be_sent", pelleTiaNeedsToBeSent);
        return editor.commit();
    }

    /**
     * Removes the four lost_mode keys from the current user's file, which is the file the ...Alt
     * getters further down read. The setters above write these keys to the common file, and this
     * call leaves that file unchanged.
     */
    public boolean clearPelleTiaData() {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove("lost_mode_password");
        editor.remove("lost_mode_description");
        editor.remove("lost_mode_needs_to_be_sent");
        editor.remove("lost_mode_number");
        return editor.commit();
    }

    public long getLastLogCheckTime() {
        return getPrefs().getLong("last_log_check_time", 0);
    }

    boolean setLastLogCheckTime(long lastLogCheckTime) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_log_check_time", lastLogCheckTime);
        return editor.commit();
    }

    /**
     * Returns "EMPTY" until a serial has been stored.
     */
    public String getLastSimSerial() {
        return getPrefs().getString("last_sim_serial", "EMPTY");
    }

    public boolean setLastSimSerial(String lastSimSerial) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("last_sim_serial", lastSimSerial);
        return editor.commit();
    }

    public String getLastSimViolationLast() {
        return getPrefs().getString("last_sim_violation_last", "");
    }

    public boolean setLastSimViolationLast(String lastSimViolationLast) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("last_sim_violation_last", lastSimViolationLast);
        return editor.commit();
    }

    public boolean isLastSimViolationSend() {
        return getPrefs().getBoolean("last_sim_violation_send", true);
    }

    public boolean setLastSimViolationSend(boolean lastSimViolationSend) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("last_sim_violation_send", lastSimViolationSend);
        return editor.commit();
    }

    public boolean isMessagingRun() {
        return getCommonPrefs().getBoolean("messaging_run", false);
    }

    public boolean setMessagingRun(boolean messagingRun) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("messaging_run", messagingRun);
        return editor.commit();
    }

    /**
     * Returns null for a missing value and also for text that does not parse, since the parse
     * error is dropped without logging.
     */
    public JSONObject getReservedSamsungSettings() {
        SharedPreferences preferences = getPrefs();
        JSONObject tempJsonObject = null;
        String reservedSettings = preferences.getString("reserved_samsung_settings", null);
        if (reservedSettings != null) {
            try {
                tempJsonObject = new JSONObject(reservedSettings);
            } catch (JSONException e) {
            }
        }
        return tempJsonObject;
    }

    public boolean setReservedSamsungSettings(JSONObject reservedSamsungSettings) {
        SharedPreferences preferences = getPrefs();
        String reservedSettings = reservedSamsungSettings != null ? reservedSamsungSettings.toString() : null;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("reserved_samsung_settings", reservedSettings);
        return editor.commit();
    }

    public boolean isAutoLoginDone() {
        return getCommonPrefs().getBoolean("auto_login_done", false);
    }

    public boolean setAutoLoginDone(boolean done) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("auto_login_done", done);
        return editor.commit();
    }

    public String getWorkSimSerials() {
        return getPrefs().getString("work_sim_serials", "");
    }

    public boolean setWorkSimSerials(String workSimSerials) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("work_sim_serials", workSimSerials);
        return editor.commit();
    }

    /**
     * Entries are separated by the two characters ",!", so a certificate string may contain a
     * plain comma. split takes a regular expression, and ",!" contains no special characters.
     */
    public List<String> getTrustedCertificates() {
        List<String> result = new ArrayList<>();
        String criteria = getPrefs().getString("tursted_certificates", null);
        if (criteria != null) {
            String[] split = criteria.split(",!");
            result = new ArrayList<>(Arrays.asList(split));
        }

        return result;
    }

    /**
     * A value already present is not added again, so each certificate appears once; the whole list
     * is rewritten on every add.
     */
    public boolean addTrustedCertificate(String val) {
        SharedPreferences preferences = getPrefs();
        List<String> currentList = getTrustedCertificates();

        if (!currentList.contains(val))
            currentList.add(val);


        SharedPreferences.Editor editor = preferences.edit();
        String value = TextUtils.join(",!", currentList);
        editor.putString("tursted_certificates", value);

        return editor.commit();
    }

    /**
     * List.remove drops only the first equal entry. An empty result is stored as null, so a later
     * read gives an empty list rather than one empty string.
     */
    public boolean removeTrustedCertificate(String val) {
        SharedPreferences preferences = getPrefs();
        List<String> currentList = getTrustedCertificates();

        currentList.remove(val);

        SharedPreferences.Editor editor = preferences.edit();

        if (currentList.isEmpty()) {
            editor.putString("tursted_certificates", null);
        } else {
            String value = TextUtils.join(",!", currentList);
            editor.putString("tursted_certificates", value);
        }

        return editor.commit();
    }

    /**
     * Returns -1 until a value has been stored.
     */
    public long getElapsedRealTime() {
        return getCommonPrefs().getLong("elapsed_real_time", -1);
    }

    public boolean setElapsedRealTime(long elapsedRealTime) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putLong("elapsed_real_time", elapsedRealTime);
        return editor.commit();
    }

    public boolean isLockedToMdmApp() {
        return getCommonPrefs().getBoolean("locked_to_mobivisor", false);
    }

    public boolean setLockedToMdmApp(boolean lockedToMdmApp) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("locked_to_mobivisor", lockedToMdmApp);
        return editor.commit();
    }

    public boolean isLockedOutDevice() {
        return getPrefs().getBoolean("locked_out_device", false);
    }

    public boolean setLockedOutDevice(boolean lockedOutDevice) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("locked_out_device", lockedOutDevice);
        return editor.commit();
    }

    public long getLastConnectionAlertTime() {
        return getPrefs().getLong("last_connection_alert_time", 0);
    }

    public boolean setLastConnectionAlertTime(long lastTime) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_connection_alert_time", lastTime);
        return editor.commit();
    }

    /**
     * With nothing stored, the current time is returned, so the time since the last connection
     * starts at zero.
     */
    public long getLastConnectionTime() {
        return getPrefs().getLong("last_connection_time", System.currentTimeMillis());
    }

    /**
     * The connection notification is cancelled before the write and stays cancelled even if the
     * commit then fails.
     */
    public boolean setLastConnectionTime(long lastConnectionTime) {
        appHelper.cancelConnectionNotification();
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_connection_time", lastConnectionTime);
        return editor.commit();
    }

    public String getSetPasswordToken() {
        return getPrefs().getString("set_password_token", null);
    }

    public boolean setSetPasswordToken(String setPasswordToken) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("set_password_token", setPasswordToken);
        return editor.commit();
    }

    /**
     * Same pattern as setLogRotateSize: null becomes 100, which matches getLogRotateNumber's
     * default, and LogWriter gets the new count only after a successful commit.
     */
    public boolean setLogRotateNumber(Integer val) {
        if (val == null) val = 100;
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("log_rotate_number", val);


        if (editor.commit()) {
            if (logRotationManager == null)
                logRotationManager = LogWriter.getInstance(appContext);

            logRotationManager.setMaxFileCount(val);
            return true;
        } else
            return false;
    }

    public int getLogRotateNumber() {
        return getPrefs().getInt("log_rotate_number", 100);
    }

    public long getLastLogFileSendTime() {
        return getPrefs().getLong("last_log_file_send_time", 0);
    }

    public boolean setLastLogFileSendTime(long lastLogFileSendTime) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_log_file_send_time", lastLogFileSendTime);
        return editor.commit();
    }

    /**
     * Returns 0 until a value is written; this class has no dedicated setter, so the key changes
     * only through a generic int write such as putScopedInt with perUser true.
     */
    public int getContactBackupPeriod() {
        return getPrefs().getInt("contact_backup_period", 0);
    }

    long getLastContactsBackupTime() {
        return getPrefs().getLong("last_contacts_backup_time", 0);
    }

    public boolean setLastContactsBackupTime(long lastContactsBackupTime) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_contacts_backup_time", lastContactsBackupTime);
        return editor.commit();
    }

    public boolean setLogFileSendPeriod(Integer val) {
        if (val == null) val = 60;
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("log_file_send_period", val);

        return editor.commit();
    }

    public int getLogFileSendPeriod() {
        return getPrefs().getInt("log_file_send_period", 60);
    }

    public boolean setMsgLocalEncryption(boolean msgLocalEncryption) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("msg_local_encryption", msgLocalEncryption);

        return editor.commit();
    }

    public boolean isMsgLocalEncryption() {
        return getPrefs().getBoolean("msg_local_encryption", false);
    }


    //////////// DEVICE FILES

    public JSONArray getDeviceFiles() {
        // Returns null for a missing value or unparseable text; the parse error is dropped.
        SharedPreferences preferences = getPrefs();
        JSONArray tempJsonArray = null;
        String jsonListString = preferences.getString("device_files", null);
        if (jsonListString != null) {
            try {
                tempJsonArray = new JSONArray(jsonListString);
            } catch (JSONException e) {
            }
        }
        return tempJsonArray;
    }

    /**
     * Stores the result of Util.jsonArrayDifference applied to the stored list and a one-element
     * array holding jsonObject. When no list is stored, or that result is empty, null is written,
     * which removes the key.
     */
    public boolean mergeDeviceFile(JSONObject jsonObject) {
        SharedPreferences preferences = getPrefs();
        JSONArray tempJsonArray = getDeviceFiles();
        String result = null;
        if (tempJsonArray != null) {

            JSONArray temp = new JSONArray();
            temp.put(jsonObject);

            JSONArray mergedArr = Util.jsonArrayDifference(tempJsonArray, temp);

            if (mergedArr.length() > 0)
                result = mergedArr.toString();
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("device_files", result);
        return editor.commit();
    }

    /**
     * A null object writes nothing and returns false. Otherwise the object is appended with no
     * duplicate check, and a missing or unreadable list starts a new array, which discards the
     * unreadable text.
     */
    public boolean addDeviceFile(JSONObject exchangeConfig) {
        SharedPreferences preferences = getPrefs();
        if (exchangeConfig != null) {
            JSONArray tempJsonArray = getDeviceFiles();
            if (tempJsonArray == null)
                tempJsonArray = new JSONArray();
            tempJsonArray.put(exchangeConfig);


            String settingVal = tempJsonArray.toString();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("device_files", settingVal);
            return editor.commit();
        } else
            return false;
    }


    ///////////// COMPLIANCE


    public boolean putComplianceValue(String key, boolean value) {
        // Reads, changes and writes back one JSON object in the common file: the stored text
        // (default "{}") is parsed, the key is set and the whole object is saved. Stored text that
        // does not parse makes the method return false without writing.
        try {
            String values = getCompliance();
            JSONObject temp = new JSONObject(values);
            temp.put(key, value);

            SharedPreferences.Editor editor = getCommonPrefs().edit();
            editor.putString("compliance", temp.toString());

            return editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getCompliance() {
        return getCommonPrefs().getString("compliance", "{}");
    }

    public boolean setComplianceOsExist(boolean compOsExist) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("compliance_os_exist", compOsExist);

        return editor.commit();
    }

    public boolean isComplianceOsExist() {
        return getCommonPrefs().getBoolean("compliance_os_exist", false);
    }

    public boolean setComplianceOsHideAllApps(boolean hideAllApps) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("compliance_os_hide_all_apps", hideAllApps);

        return editor.commit();
    }

    public boolean isComplianceOsHideAllApps() {
        return getCommonPrefs().getBoolean("compliance_os_hide_all_apps", false);
    }

    public long getComplianceLastCheckTime() {
        return getCommonPrefs().getLong("compliance_last_check_time", 0);
    }

    public boolean setComplianceLastCheckTime(long time) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putLong("compliance_last_check_time", time);

        return editor.commit();
    }

    public boolean setComplianceLastData(String val) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString("compliance_last_data", val);

        return editor.commit();
    }

    public String getComplianceLastData() {
        // Returns "{}" until data is stored, which parses as an empty JSON object.
        return getCommonPrefs().getString("compliance_last_data", "{}");
    }


    ////////////   SCEP LIST


    public boolean addScepId(String val) {
        // The set from getStringSet is copied before the change because Android requires that the
        // returned instance is not modified and does not guarantee consistent stored data
        // otherwise.
        SharedPreferences preferences = getCommonPrefs();
        SharedPreferences.Editor editor = preferences.edit();

        Set<String> scepIdsSet = new HashSet<>(preferences.getStringSet("scep_ids", new HashSet<String>()));
        scepIdsSet.add(val);

        editor.putStringSet("scep_ids", scepIdsSet);
        return editor.commit();
    }

    /**
     * Removes the id from scep_ids and clears the data stored under the id plus "_policy", that is
     * "scep_<id>_policy" and "scep_date_<id>_policy". The data removal commits on its own first;
     * the return value reports only the write of the id set.
     */
    public boolean removeScepCertificate(String val) {
        SharedPreferences preferences = getCommonPrefs();
        SharedPreferences.Editor editor = preferences.edit();

        Set<String> scepIdsSet = new HashSet<>(preferences.getStringSet("scep_ids", new HashSet<String>()));
        scepIdsSet.remove(val);
        editor.putStringSet("scep_ids", scepIdsSet);

        removeScepData(val + "_policy");

        return editor.commit();
    }

    /**
     * Returns the framework's own set instance; a caller that wants to change it has to copy it
     * first, as addScepId does.
     */
    public Set<String> getScepIds() {
        SharedPreferences preferences = getCommonPrefs();
        return preferences.getStringSet("scep_ids", new HashSet<String>());
    }


    /**
     * Returns 1 until a value is written through a generic int setter; this class has no dedicated
     * one.
     */
    public int getBillingPeriod() {
        return getPrefs().getInt("billing_period", 1);
    }


    ///////////  NETWORK USAGE


    int getNetworkLogPeriod() {
        // Returns 360 until set; setNetworkLogPeriod maps null to the same value.
        return getPrefs().getInt("network_log_period", 360);
    }

    public boolean setNetworkLogPeriod(Integer val) {
        if (val == null) val = 360;
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("network_log_period", val);

        return editor.commit();
    }

    public int getNotLoggedInPeriod() {
        return getPrefs().getInt("not_logged_in_period", 720);
    }

    /**
     * A null value stores 720, matching the getter's default.
     */
    public boolean setNotLoggedInPeriod(Integer val) {
        if (val == null) val = 720;
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("not_logged_in_period", val);

        return editor.commit();
    }

    public boolean setNetworkUsageMonthCycle(String val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("network_usage_month_cycle", val);

        return editor.commit();
    }

    public String getNetworkUsageMonthCycle() {
        return getPrefs().getString("network_usage_month_cycle", null);
    }

    public boolean setLastDataUsage(float val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putFloat("last_data_usage", val);

        return editor.commit();
    }

    public float getLastDataUsage() {
        return getPrefs().getFloat("last_data_usage", 0);
    }

    public boolean setLastMemoryUsage(float val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putFloat("last_memory_usage", val);

        return editor.commit();
    }

    public float getLastMemoryUsage() {
        return getPrefs().getFloat("last_memory_usage", 0);
    }


    public boolean setHiddenApps(Set<String> hiddenApps) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putStringSet("hidden_apps", hiddenApps);

        return editor.commit();
    }

    /**
     * Works on a copy, so the stored set stays untouched, and takes out every app on the suspend
     * list: hidden {a, b} with suspended {b} gives {a}.
     */
    public Set<String> getHiddenApps() {
        Set<String> hiddenApps = new HashSet<>(getCommonPrefs().getStringSet("hidden_apps", new HashSet<String>()));
        Set<String> suspendList = getSuspendList();

        hiddenApps.removeAll(suspendList);

        return hiddenApps;
    }


    /**
     * Adds to the set read from the current user's file and saves the union; a package already
     * suspended is not repeated because the data is a set.
     */
    public boolean addSuspendedApps(Set<String> suspendedApps) {
        Set<String> currentSuspendList = getSuspendList();
        currentSuspendList.addAll(suspendedApps);
        return saveSuspendList(currentSuspendList);
    }

    /**
     * Removing every entry leaves an empty set, which saveSuspendList stores as a removed key.
     */
    public boolean removeSuspendedApps(Set<String> suspendedApps) {
        Set<String> currentSuspendList = getSuspendList();
        currentSuspendList.removeAll(suspendedApps);
        return saveSuspendList(currentSuspendList);
    }

    /**
     * Returns a new HashSet each call, empty when the key is absent, so callers may change it
     * without affecting stored data.
     */
    public Set<String> getSuspendList() {
        Set<String> result = new HashSet<>();
        String criteria = getPrefs().getString("suspend_list", null);
        if (criteria != null) {
            String[] split = criteria.split(",");
            result = new HashSet<>(Arrays.asList(split));
        }

        return result;
    }

    public String getMigrationInfo() {
        return getCommonPrefs().getString("migration_info", null);
    }

    public boolean setMigrationInfo(String val) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString("migration_info", val);
        return editor.commit();
    }


    public boolean getMigrationInfoNeedsToBeSent() {
        return getCommonPrefs().getBoolean("migration_info_needs_to_be_sent", false);
    }

    public boolean setMigrationInfoNeedsToBeSent(boolean val) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("migration_info_needs_to_be_sent", val);
        return editor.commit();
    }

    public String getKnoxCustomData() {
        return getCommonPrefs().getString("knox_custom_data", "{}");
    }

    /**
     * Same read, change and write of a JSON object as putComplianceValue, here with a string
     * value; unparseable stored text returns false without writing.
     */
    public boolean putKnoxCustomData(String key, String value) {
        try {
            String values = getKnoxCustomData();
            JSONObject temp = new JSONObject(values);
            temp.put(key, value);

            SharedPreferences.Editor editor = getCommonPrefs().edit();
            editor.putString("knox_custom_data", temp.toString());

            return editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getZeroTouchCustomData() {
        return getCommonPrefs().getString("zero_touch_custom_data", "{}");
    }

    /**
     * Same pattern as putKnoxCustomData on its own key, with "{}" as the starting object.
     */
    public boolean putZeroTouchData(String key, String value) {
        try {
            String values = getZeroTouchCustomData();
            JSONObject temp = new JSONObject(values);
            temp.put(key, value);

            SharedPreferences.Editor editor = getCommonPrefs().edit();
            editor.putString("zero_touch_custom_data", temp.toString());

            return editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getLocalPnsUrl() {
        return getCommonPrefs().getString("local_pns_url", "");
    }

    public boolean setLocalPnsUrl(String val) {
        SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString("local_pns_url", val);

        return editor.commit();
    }

    /**
     * With no stored time, returns the package's first install time. If the own package cannot be
     * found, control falls through to the stored lookup, which then yields 0.
     */
    public long getLastLocalPnsTime() {
        if (!getPrefs().contains("last_local_pns_time"))
            try {
                return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                AppLog.severe("PrefManager", "Cannot find own package name!?");
            }
        return getPrefs().getLong("last_local_pns_time", 0);
    }

    public boolean setLastLocalPnsTime(long val) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_local_pns_time", val);

        return editor.commit();
    }

    public long getLastLocationCheckTime() {
        return getPrefs().getLong("last_location_check_time", 0);
    }

    public boolean setLastLocationCheckTime(long val) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_location_check_time", val);

        return editor.commit();
    }


    /**
     * Returns 60 until a value is written through a generic int setter; this class has no
     * dedicated one.
     */
    public int getLocationAccuracyThreshold() {
        return getPrefs().getInt("location_accuracy_threshold", 60);
    }

    public int getProfileLocationPeriod() {
        return getPrefs().getInt("profile_location_period", 30);
    }

    /**
     * -1 is both the default here and the null fallback in setPeriodicLocationPeriod;
     * isPeriodicLocationEnabled treats any other stored value as enabled.
     */
    public int getPeriodicLocationPeriod() {
        return getPrefs().getInt("periodic_location_period", -1);
    }

    public boolean setPeriodicLocationPeriod(Integer val) {
        if (val == null) val = -1;
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("periodic_location_period", val);

        return editor.commit();
    }

    /**
     * True when LocationPolicy reports tracking on or a period other than -1 is stored; either
     * condition alone is enough.
     */
    public boolean isPeriodicLocationEnabled() {
        return LocationPolicy.isLocationTrackingEnabled() || getPeriodicLocationPeriod() != -1;
    }

    public boolean isSendGcmRegId() {
        return getCommonPrefs().getBoolean("send_gcm_reg_id", false);
    }

    public boolean setSendGcmRegId(boolean val) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("send_gcm_reg_id", val);

        return editor.commit();
    }

    public boolean isAppUsageLoggedBefore() {
        return getCommonPrefs().getBoolean("app_usage_logged_before", false);
    }

    public boolean setAppUsageLoggedBefore(boolean val) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("app_usage_logged_before", val);

        return editor.commit();
    }

    public int getSamsungFeaturesTryCount() {
        return getCommonPrefs().getInt("samsung_features_try_count", 0);
    }

    public boolean setSamsungFeaturesTryCount(int val) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putInt("samsung_features_try_count", val);

        return editor.commit();
    }

    ///////// WIFI
    public List<String> getWifiConfigList() {
        // Returns a new mutable list, empty when the key is absent, which the add and remove
        // methods change and write back.
        List<String> result = new ArrayList<>();
        String criteria = getPrefs().getString("wifi_config_list", null);
        if (criteria != null) {
            String[] split = criteria.split(",");
            result = new ArrayList<>(Arrays.asList(split));
        }

        return result;
    }

    /**
     * No duplicate check here: adding "x" twice stores "x,x", and one removeWifiConfig("x") then
     * still leaves "x".
     */
    public boolean addWifiConfig(String val) {
        SharedPreferences preferences = getPrefs();
        List<String> currentList = getWifiConfigList();

        currentList.add(val);

        SharedPreferences.Editor editor = preferences.edit();
        String value = TextUtils.join(",", currentList);
        editor.putString("wifi_config_list", value);

        return editor.commit();
    }

    /**
     * An empty list after the removal is stored as null so that the next read gives an empty list.
     */
    public boolean removeWifiConfig(String val) {
        SharedPreferences preferences = getPrefs();
        List<String> currentList = getWifiConfigList();

        currentList.remove(val);

        SharedPreferences.Editor editor = preferences.edit();

        if (currentList.isEmpty()) {
            editor.putString("wifi_config_list", null);
        } else {
            String value = TextUtils.join(",", currentList);
            editor.putString("wifi_config_list", value);
        }

        return editor.commit();
    }

    /////// WIFI

    ////// APP BLOCK
    public List<String> getAppBlockList() {
        List<String> result = new ArrayList<>();
        String criteria = getPrefs().getString("app_block_list", null);
        if (criteria != null) {
            String[] split = criteria.split(",");
            result = new ArrayList<>(Arrays.asList(split));
        }

        return result;
    }

    /**
     * Adds only when absent. Values are comma joined, so a value containing a comma would read
     * back split in two.
     */
    public boolean addToBlockList(String val) {
        SharedPreferences preferences = getPrefs();
        List<String> currentList = getAppBlockList();

        if (!currentList.contains(val))
            currentList.add(val);

        SharedPreferences.Editor editor = preferences.edit();
        String value = TextUtils.join(",", currentList);
        editor.putString("app_block_list", value);

        return editor.commit();
    }

    public boolean removeFromBlockList(String val) {
        SharedPreferences preferences = getPrefs();
        List<String> currentList = getAppBlockList();

        currentList.remove(val);

        SharedPreferences.Editor editor = preferences.edit();

        if (currentList.isEmpty()) {
            editor.putString("app_block_list", null);
        } else {
            String value = TextUtils.join(",", currentList);
            editor.putString("app_block_list", value);
        }

        return editor.commit();
    }

    public List<String> getClearDataBlacklist() {
        List<String> result = new ArrayList<>();
        String clearDataBlacklist = getPrefs().getString("clear_data_blacklist", null);
        if (clearDataBlacklist != null) {
            String[] split = clearDataBlacklist.split(",");
            result = new ArrayList<>(Arrays.asList(split));
        }

        return result;
    }

    /**
     * Appends without a duplicate check, so repeated adds need the same number of removals, as
     * with addWifiConfig.
     */
    public boolean addToClearDataBlacklist(String val) {
        SharedPreferences preferences = getPrefs();
        List<String> currentList = getClearDataBlacklist();

        currentList.add(val);

        SharedPreferences.Editor editor = preferences.edit();
        String value = TextUtils.join(",", currentList);
        editor.putString("clear_data_blacklist", value);

        return editor.commit();
    }

    public boolean removeFromClearDataBlacklist(String val) {
        SharedPreferences preferences = getPrefs();
        List<String> clear = getClearDataBlacklist();

        clear.remove(val);

        SharedPreferences.Editor editor = preferences.edit();

        if (clear.isEmpty()) {
            editor.putString("clear_data_blacklist", null);
        } else {
            String value = TextUtils.join(",", clear);
            editor.putString("clear_data_blacklist", value);
        }

        return editor.commit();
    }

    public List<String> getForceStopBlacklist() {
        List<String> result = new ArrayList<>();
        String forceStopBlacklist = getPrefs().getString("force_stop_blacklist", null);
        if (forceStopBlacklist != null) {
            String[] split = forceStopBlacklist.split(",");
            result = new ArrayList<>(Arrays.asList(split));
        }

        return result;
    }

    /**
     * Same as addToClearDataBlacklist on the force-stop list: no duplicate check, comma joined.
     */
    public boolean addToForceStopBlacklist(String val) {
        SharedPreferences preferences = getPrefs();
        List<String> currentList = getForceStopBlacklist();

        currentList.add(val);

        SharedPreferences.Editor editor = preferences.edit();
        String value = TextUtils.join(",", currentList);
        editor.putString("force_stop_blacklist", value);

        return editor.commit();
    }

    public boolean removeFromForceStopBlacklist(String val) {
        SharedPreferences preferences = getPrefs();
        List<String> forceStopList = getForceStopBlacklist();

        forceStopList.remove(val);

        SharedPreferences.Editor editor = preferences.edit();

        if (forceStopList.isEmpty()) {
            editor.putString("force_stop_blacklist", null);
        } else {
            String value = TextUtils.join(",", forceStopList);
            editor.putString("force_stop_blacklist", value);
        }

        return editor.commit();
    }

    /**
     * Uses the ",!" separator like the trusted certificates and skips values already present.
     */
    public boolean addViolationPolicy(String val) {
        SharedPreferences preferences = getPrefs();
        List<String> currentList = getLastViolationPolicies();

        if (!currentList.contains(val))
            currentList.add(val);

        SharedPreferences.Editor editor = preferences.edit();
        String value = TextUtils.join(",!", currentList);
        editor.putString("last_violation_policies", value);

        return editor.commit();
    }

    public List<String> getLastViolationPolicies() {
        List<String> result = new ArrayList<>();
        String criteria = getPrefs().getString("last_violation_policies", null);
        if (criteria != null) {
            String[] split = criteria.split(",!");
            result = new ArrayList<>(Arrays.asList(split));
        }

        return result;
    }

    /**
     * Removes the first equal entry; an emptied list is stored as null, which removes the key.
     */
    public boolean removeViolationPolicy(String val) {
        SharedPreferences preferences = getPrefs();
        List<String> currentList = getLastViolationPolicies();

        currentList.remove(val);

        SharedPreferences.Editor editor = preferences.edit();

        if (currentList.isEmpty()) {
            editor.putString("last_violation_policies", null);
        } else {
            String value = TextUtils.join(",!", currentList);
            editor.putString("last_violation_policies", value);
        }

        return editor.commit();
    }

    //////// APP BLOCK


    ////// APP PARENT BLACKLIST


    public List<String> getParentBlacklist(String userid) {
        // Each userid has its own key "app_parent_blacklist_<userid>" in the current user's file,
        // so the same userid gives different lists under different stored user names.
        List<String> result = new ArrayList<>();
        String app_parent_blacklist = getPrefs().getString("app_parent_blacklist_" + userid, null);
        if (app_parent_blacklist != null) {
            String[] split = app_parent_blacklist.split(",");
            result = new ArrayList<>(Arrays.asList(split));
        }

        return result;
    }

    /**
     * Appends with no duplicate check and rewrites the whole comma-joined list for that userid.
     */
    public boolean addToParentBlacklist(String userid, String val) {
        SharedPreferences preferences = getPrefs();
        List<String> currentList = getParentBlacklist(userid);

        currentList.add(val);

        SharedPreferences.Editor editor = preferences.edit();
        String value = TextUtils.join(",", currentList);
        editor.putString("app_parent_blacklist_" + userid, value);

        return editor.commit();
    }

    /**
     * Removes the first match and, when the list becomes empty, writes null, which removes that
     * userid's key.
     */
    public boolean removeFromParentBlacklist(String userid, String val) {
        SharedPreferences preferences = getPrefs();
        List<String> parentList = getParentBlacklist(userid);

        parentList.remove(val);

        SharedPreferences.Editor editor = preferences.edit();

        if (parentList.isEmpty()) {
            editor.putString("app_parent_blacklist_" + userid, null);
        } else {
            String value = TextUtils.join(",", parentList);
            editor.putString("app_parent_blacklist_" + userid, value);
        }

        return editor.commit();
    }


    ////// APP PARENT BLACKLIST


    ////// APP BLACKLIST


    public boolean addToAppBlacklist(String userid, String val) {
        // Appends with no duplicate check to the list under "app_blacklist_<userid>" read by
        // getAppBlacklist.
        SharedPreferences preferences = getPrefs();
        List<String> currentList = getAppBlacklist(userid);

        currentList.add(val);

        SharedPreferences.Editor editor = preferences.edit();
        String value = TextUtils.join(",", currentList);
        editor.putString("app_blacklist_" + userid, value);

        return editor.commit();
    }

    /**
     * Removes the first match; an emptied list removes the userid's key.
     */
    public boolean removeFromAppBlacklist(String userid, String val) {
        SharedPreferences preferences = getPrefs();
        List<String> blacklist = getAppBlacklist(userid);

        blacklist.remove(val);

        SharedPreferences.Editor editor = preferences.edit();

        if (blacklist.isEmpty()) {
            editor.putString("app_blacklist_" + userid, null);
        } else {
            String value = TextUtils.join(",", blacklist);
            editor.putString("app_blacklist_" + userid, value);
        }

        return editor.commit();
    }


    ////// APP BLACKLIST


    ////// IDENTITY CERTIFICATES
    public List<String> getIdentityCertificates() {
        List<String> result = new ArrayList<>();
        String criteria = getPrefs().getString("identity_certificates", null);
        if (criteria != null) {
            String[] split = criteria.split(",");
            result = new ArrayList<>(Arrays.asList(split));
        }

        return result;
    }

    /**
     * Adds only when absent, so each identity certificate is listed once.
     */
    public boolean addToIdentityCertificates(String val) {
        SharedPreferences preferences = getPrefs();
        List<String> currentList = getIdentityCertificates();

        if (!currentList.contains(val))
            currentList.add(val);

        SharedPreferences.Editor editor = preferences.edit();
        String value = TextUtils.join(",", currentList);
        editor.putString("identity_certificates", value);

        return editor.commit();
    }

    public boolean removeFromIdentityCertificates(String val) {
        SharedPreferences preferences = getPrefs();
        List<String> currentList = getIdentityCertificates();

        currentList.remove(val);

        SharedPreferences.Editor editor = preferences.edit();

        if (currentList.isEmpty()) {
            editor.putString("identity_certificates", null);
        } else {
            String value = TextUtils.join(",", currentList);
            editor.putString("identity_certificates", value);
        }

        return editor.commit();
    }

    //////////////IDENTITY CERTIFICATES


    /////// LOCATION GPS FLAG


    public boolean isLocationGpsFlag() {
        return getPrefs().getBoolean("location_gps_flag", false);
    }

    public boolean setLocationGpsFlag(boolean val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("location_gps_flag", val);

        return editor.commit();
    }

    /////// LOCATION GPS FLAG


    public String getAutoOpenPackageName() {
        return getPrefs().getString("auto_open_package_name", null);
    }

    public boolean setAutoOpenPackageName(String appid) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("auto_open_package_name", appid);

        return editor.commit();
    }

    /**
     * getServerSecureMsgVer returns -1 until a version is stored, so support stays false until a
     * version of 1 or more is saved.
     */
    public boolean isServerSecureMsgSupported() {
        return getServerSecureMsgVer() >= 1;
    }

    public int getServerSecureMsgVer() {
        return getPrefs().getInt("server_secure_msg_ver", -1);
    }

    public boolean setServerSecureMsgVer(int val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("server_secure_msg_ver", val);

        return editor.commit();
    }

    public boolean isInitialLoginCompleted() {
        return getCommonPrefs().getBoolean("initial_login_completed", false);
    }

    public boolean setInitialLoginCompleted(boolean val) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("initial_login_completed", val);
        return editor.commit();
    }

    public boolean isFirstTimeNoUser() {
        return getCommonPrefs().getBoolean("first_time_no_user", true);
    }

    public boolean setFirstTimeNoUser(boolean val) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("first_time_no_user", val);
        return editor.commit();
    }


    /**
     * Three states: null when the key was never written, otherwise the stored flag. The true
     * passed to getBoolean is reached only after contains has found the key.
     */
    public Boolean getForcePermissions() {
        if (getPrefs().contains("force_permissions")) {
            return getPrefs().getBoolean("force_permissions", true);
        } else {
            return null;
        }
    }

    public boolean setForcePermissions(boolean val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("force_permissions", val);
        return editor.commit();
    }

    public boolean isPermissionsAsked() {
        return getPrefs().getBoolean("permissons_asked", false);
    }

    public boolean setPermissionsAsked(boolean val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("permissons_asked", val);
        return editor.commit();
    }

    public long getLastLogDeviceInfoOnce() {
        return getPrefs().getLong("last_log_device_info_once", 0);
    }

    public boolean setLastLogDeviceInfoOnce(long time) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_log_device_info_once", time);
        return editor.commit();
    }

    public boolean isMessagingEnabled() {
        return getPrefs().getBoolean("messaging_enabled", true);
    }

    public boolean setMessagingEnabled(boolean val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("messaging_enabled", val);
        return editor.commit();
    }

    public boolean isFilesEnabled() {
        return getPrefs().getBoolean("files_enabled", false);
    }

    public boolean setFilesEnabled(boolean val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("files_enabled", val);
        return editor.commit();
    }

    /**
     * Also hands the name to ACRA's crash report data. Because getPrefs builds the per-user file
     * name from this value, every later per-user read and write goes to the file for the new name.
     */
    public boolean setUserName(String userName) {
        ACRA.getErrorReporter().putCustomData("username", userName);
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString("user_name", userName);
        return editor.commit();
    }

    /**
     * A missing key gives the empty string, which isLoggedIn and getPrefs treat as no user.
     */
    public String getUserName() {
        final SharedPreferences preferences = getCommonPrefs();
        if (preferences == null) {
            AppLog.debug("PrefManager", "getBorMdmUserName: commonPreferences is null");
            return "";
        }
        return preferences.getString("user_name", "");
    }

    /**
     * && stops at the first failed commit, so if clearing the name fails the token and enroll flag
     * are left as they were. The name is cleared first, so setJwtToken then writes to the file for
     * the empty name.
     */
    public boolean resetUserData() {
        return (setUserName("") &&
                setJwtToken("") &&
                setEnrollSuccess(false)
        );
    }

    /**
     * Logged in needs both a non-empty user name and a non-empty token in that user's file; a
     * missing value reads as empty and counts as logged out.
     */
    public boolean isLoggedIn() {
        return (!getUserName().equals("") && !getJwtToken().equals(""));
    }

    public boolean isSendGooglePlayDeviceId() {
        return getCommonPrefs().getBoolean("send_google_play_device_id", false);
    }

    public boolean setSendGooglePlayDeviceId(boolean val) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("send_google_play_device_id", val);
        return editor.commit();
    }

    public String getAndroidEnterpriseUserId() {
        return getCommonPrefs().getString("android_enterprise_user_id", null);
    }

    public boolean setAndroidEnterpriseUserId(String userId) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString("android_enterprise_user_id", userId);
        return editor.commit();
    }

    public String getAndroidEnterpriseAuthToken() {
        return getCommonPrefs().getString("android_enterprise_auth_token", null);
    }

    public boolean setAndroidEnterpriseAuthToken(String authToken) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString("android_enterprise_auth_token", authToken);
        return editor.commit();
    }

    public boolean isAndroidEnterpriseEnvSetupCompleted() {
        return getCommonPrefs().getBoolean("android_enterprise_env_setup_completed", false);
    }

    public boolean setAndroidEnterpriseEnvSetupCompleted(boolean completed) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("android_enterprise_env_setup_completed", completed);
        return editor.commit();
    }

    public boolean isEnrollSuccess() {
        return getCommonPrefs().getBoolean("enroll_success", false);
    }

    public boolean setEnrollSuccess(Boolean enrollSuccess) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("enroll_success", enrollSuccess);
        return editor.commit();
    }

    /**
     * The app-usage period and duration-period setters map null to 0, the getters' default; the
     * max app count setter maps null to 20.
     */
    public int getLastAppUsageLogPeriod() {
        return getPrefs().getInt("last_app_usage_log_period", 0);
    }

    public boolean setLastAppUsageLogPeriod(Integer val) {
        int value = val == null ? 0 : val.intValue();
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("last_app_usage_log_period", value);
        return editor.commit();
    }

    public int getAppUsageDurationLogPeriod() {
        return getPrefs().getInt("app_usage_duration_log_period", 0);
    }

    public boolean setAppUsageDurationLogPeriod(Integer val) {
        int value = val == null ? 0 : val.intValue();
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("app_usage_duration_log_period", value);
        return editor.commit();
    }

    public int getAppUsageDurationMaxAppCount() {
        return getPrefs().getInt("app_usage_duration_max_app_count", 20);
    }


    public boolean setAppUsageDurationMaxAppCount(Integer val) {
        int value = val == null ? 20 : val.intValue();
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("app_usage_duration_max_app_count", value);
        return editor.commit();
    }

    public long getLastAllAppUsagesLogTime() {
        return getPrefs().getLong("last_all_app_usages_log_time", 0);
    }

    boolean setLastAllAppUsagesLogTime(long log_time) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_all_app_usages_log_time", log_time);
        return editor.commit();
    }

    public boolean isLogCall() {
        return getPrefs().getBoolean("log_call", false);
    }

    public boolean setLogCall(boolean val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("log_call", val);
        return editor.commit();
    }

    public boolean isLogSms() {
        return getPrefs().getBoolean("log_sms", false);
    }

    public boolean setLogSms(boolean val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("log_sms", val);
        return editor.commit();
    }

    /**
     * With nothing stored, returns now minus 1000 * 60 * 5 = 300000 ms, recomputed on each call
     * and not saved.
     */
    public long getLastSmsDate() {
        long defaultValue = System.currentTimeMillis() - (1000 * 60 * 5);
        return getPrefs().getLong("last_sms_date", defaultValue);
    }

    public boolean setLastSmsDate(long val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_sms_date", val);
        return editor.commit();
    }

    public boolean isLogSmsContent() {
        return getPrefs().getBoolean("log_sms_content", false);
    }

    public boolean setLogSmsContent(boolean val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("log_sms_content", val);
        return editor.commit();
    }

    /**
     * Reads any string key from the current user's file and gives "" when absent;
     * putSettingsString writes to the same file.
     */
    public String getPrefValue(String key) {
        return getPrefs().getString(key, "");
    }

    public boolean putSettingsString(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        return editor.commit();
    }


    public boolean setKioskModeLock(String val) {
        SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString("kiosk_mode_lock", val);
        return editor.commit();
    }

    public String getKioskModeLock() {
        return getCommonPrefs().getString("kiosk_mode_lock", null);
    }

    public boolean setLastKioskModeData(String val) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("last_kiosk_mode_data", val);
        return editor.commit();
    }

    public String getLastKioskModeData() {
        return getPrefs().getString("last_kiosk_mode_data", "");
    }

    public boolean setUnlockPassword(int val) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("unlock_password", val);
        return editor.commit();
    }

    /**
     * Returns -1 until a value has been stored.
     */
    public int getUnlockPassword() {
        return getPrefs().getInt("unlock_password", -1);
    }


    /**
     * Looks for unlockPassword in the stored kiosk JSON. The empty default is not valid JSON, so
     * with nothing stored the catch returns ""; optString also returns "" when the field is
     * missing.
     */
    public String getKioskUnlockPassword() {
        String lastKioskData = getPrefs().getString("last_kiosk_mode_data", "");
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(lastKioskData);
            return jsonObject.optString("unlockPassword");
        } catch (Exception e) {
            return "";
        }
    }

    public boolean setRootStatusSend(boolean val) {
        SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("root_status_send", val);
        return editor.commit();
    }

    public boolean isRootStatusSend() {
        return getCommonPrefs().getBoolean("root_status_send", false);
    }

    public boolean setRootStatus(boolean val) {
        SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("root_status", val);
        return editor.commit();
    }

    public boolean isRootStatus() {
        return getCommonPrefs().getBoolean("root_status", false);
    }

    public boolean setRootReason(String val) {
        SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString("root_reason", val);
        return editor.commit();
    }

    public String getRootReason() {
        return getCommonPrefs().getString("root_reason", "");
    }

    public boolean setGooglePlayAccountAdded(boolean val) {
        SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("google_play_account_added", val);
        return editor.commit();
    }

    public boolean isGooglePlayAccountAdded() {
        return getCommonPrefs().getBoolean("google_play_account_added", false);
    }

    public boolean isParentOfWorkProfile() {
        return getPrefs().getBoolean("parent_of_work_profile", false);
    }

    public boolean setParentOfWorkProfile(boolean val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("parent_of_work_profile", val);
        return editor.commit();
    }

    public boolean isParentOfCompanyWorkProfile() {
        return getPrefs().getBoolean("parent_of_company_work_profile", false);
    }


    public boolean setParentOfCompanyWorkProfile(boolean val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("parent_of_company_work_profile", val);
        return editor.commit();
    }


    public boolean isParentDeviceOwner() {
        return getCommonPrefs().getBoolean("is_parent_device_owner", false);
    }

    public boolean setIsParentDeviceOwner(Boolean val) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("is_parent_device_owner", val);
        return editor.commit();
    }

    /**
     * Common-file counterpart of getPrefValue, returning "" for a missing key.
     */
    public String getCommonPrefValue(String key) {
        return getCommonPrefs().getString(key, "");
    }

    public boolean setPrivateKey(String val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("private_key", val);
        return editor.commit();
    }

    public String getPrivateKey() {
        return getPrefs().getString("private_key", null);
    }

    public boolean setPublicKey(String val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("public_key", val);
        return editor.commit();
    }

    public String getPublicKey() {
        return getPrefs().getString("public_key", null);
    }

    public boolean setPrivateKeyCreateTime(long val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("private_key_create_time", val);
        return editor.commit();
    }

    public long getPrivateKeyCreateTime() {
        return getPrefs().getLong("private_key_create_time", 0);
    }

    public boolean setJwtToken(String val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("jwt_token", val);
        return editor.commit();
    }

    public String getJwtToken() {
        return getPrefs().getString("jwt_token", "");
    }

    public boolean setJwtNoUserToken(String val) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString("jwt_no_user_token", val);
        return editor.commit();
    }

    public String getJwtNoUserToken() {
        return getCommonPrefs().getString("jwt_no_user_token", "");
    }

    public boolean setTempJwtToken(String val) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString("temp_jwt_token", val);
        return editor.commit();
    }

    public String getTempJwtToken() {
        return getCommonPrefs().getString("temp_jwt_token", "");
    }

    public long getLastPasswordTokenCheckTime() {
        return getPrefs().getLong("last_password_token_check_time", 0);
    }

    public boolean setLastPasswordTokenCheckTime(long lastCheck) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_password_token_check_time", lastCheck);
        return editor.commit();
    }

    public long getLastAlertNewVersionCheckTime() {
        return getPrefs().getLong("last_alert_new_version_check_time", 0);
    }

    public String getSetPasswordTokenOnServer() {
        return getPrefs().getString("set_password_token_on_server", null);
    }

    public boolean setServerUrl(String serverUrl) {
        ACRA.getErrorReporter().putCustomData("server_url", serverUrl);
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString("server_url", serverUrl);
        return editor.commit();
    }

    public String getServerUrl() {
        return getCommonPrefs().getString("server_url", null);
    }

    /**
     * Returns 300 until a long is written under the key; this class has no dedicated setter.
     */
    long getSingleAppCheckPeriod() {
        return getPrefs().getLong("single_app_check_period", 300);
    }


    public long getLastResumeDownloadsCheckTime() {
        return getPrefs().getLong("last_resume_downloads_check_time", 0);
    }

    public boolean setLastResumeDownloadsCheckTime(long lastCheck) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_resume_downloads_check_time", lastCheck);
        return editor.commit();
    }

    public int getResumeDownloadsCheckPeriod() {
        return getPrefs().getInt("resume_downloads_check_period", 60);
    }

    public int getHistoryCheckPeriod() {
        return getPrefs().getInt("history_check_period", 360);
    }

    public boolean setHistoryCheckPeriod(Integer value) {
        int val = value == null ? 360 : value.intValue();
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("history_check_period", val);
        return editor.commit();
    }


    /**
     * Defaults to AudioManager.RINGER_MODE_NORMAL; the ring, notification and music levels below
     * each default to 50.
     */
    public int getLastRingerMode() {
        return getPrefs().getInt("last_ringer_mode", AudioManager.RINGER_MODE_NORMAL);
    }

    public boolean setLastRingerMode(int lastRingerMode) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("last_ringer_mode", lastRingerMode);
        return editor.commit();
    }

    public int getLastRingSoundLevel() {
        return getPrefs().getInt("last_ring_sound_level", 50);
    }

    public boolean setLastRingSoundLevel(int lastRingSoundLevel) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("last_ring_sound_level", lastRingSoundLevel);
        return editor.commit();
    }

    public int getLastNotificationSoundLevel() {
        return getPrefs().getInt("last_notification_sound_level", 50);
    }

    public boolean setLastNotificationSoundLevel(int lastNotificationSoundLevel) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("last_notification_sound_level", lastNotificationSoundLevel);
        return editor.commit();
    }

    public int getLastMusicSoundLevel() {
        return getPrefs().getInt("last_music_sound_level", 50);
    }

    public boolean setLastMusicSoundLevel(int lastMusicSoundLevel) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("last_music_sound_level", lastMusicSoundLevel);
        return editor.commit();
    }

    public int getSearchesCheckPeriod() {
        return getPrefs().getInt("searches_check_period", 360);
    }

    public boolean setSearchesCheckPeriod(Integer searchesCheckPeriod) {
        int val = searchesCheckPeriod == null ? 360 : searchesCheckPeriod.intValue();
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("searches_check_period", val);
        return editor.commit();
    }

    /**
     * Each threshold setter maps null to the number its getter returns when nothing is stored: 70
     * for CPU, 90 for RAM and 90 for data.
     */
    public int getCpuThreshold() {
        return getPrefs().getInt("cpu_threshold", 70);
    }

    public boolean setCpuThreshold(Integer cpuThreshold) {
        int val = cpuThreshold == null ? 70 : cpuThreshold.intValue();
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("cpu_threshold", val);
        return editor.commit();
    }

    public int getRamThreshold() {
        return getPrefs().getInt("ram_threshold", 90);
    }

    public boolean setRamThreshold(Integer ramThreshold) {
        int val = ramThreshold == null ? 90 : ramThreshold.intValue();
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("ram_threshold", val);
        return editor.commit();
    }

    public int getDataThreshold() {
        return getPrefs().getInt("data_threshold", 90);
    }

    public boolean setDataThreshold(Integer dataThreshold) {
        int val = dataThreshold == null ? 90 : dataThreshold.intValue();
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("data_threshold", val);
        return editor.commit();
    }


    /**
     * These read the lost_mode keys from the current user's file, while getPelleTiaPassword and
     * the related getters above read the common file; the two copies are kept apart and can
     * differ.
     */
    public String getPelleTiaPasswordAlt() {
        return getPrefs().getString("lost_mode_password", null);
    }

    public String getPelleTiaDescriptionAlt() {
        return getPrefs().getString("lost_mode_description", null);
    }

    public String getPelleTiaNumberAlt() {
        return getPrefs().getString("lost_mode_number", null);
    }

    public boolean getPelleTiaNeedsToBeSentAlt() {
        return getPrefs().getBoolean("lost_mode_needs_to_be_sent", false);
    }


    public boolean setVpnProfileName(String vpnProfileName) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("vpn_profile_name", vpnProfileName);
        return editor.commit();
    }


    public String getVpnProfileName() {
        return getPrefs().getString("vpn_profile_name", null);
    }


    public boolean setVpnServerName(String vpnServerName) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("vpn_server_name", vpnServerName);
        return editor.commit();
    }


    public String getVpnServerName() {
        return getPrefs().getString("vpn_server_name", null);
    }


    public boolean setVpnTimeout(int vpnTimeout) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("vpn_timeout", vpnTimeout);
        return editor.commit();
    }


    public int getVpnTimeout() {
        return getPrefs().getInt("vpn_timeout", 60);
    }


    /**
     * A null config stores null, which removes the key, and getCurrentExchangeConfig then returns
     * null.
     */
    public boolean setCurrentExchangeConfig(JSONObject exchangeConfig) {
        SharedPreferences preferences = getPrefs();
        String settingVal = exchangeConfig != null ? exchangeConfig.toString() : null;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("current_exchange_config", settingVal);
        return editor.commit();
    }

    public JSONObject getCurrentExchangeConfig() {
        SharedPreferences preferences = getPrefs();
        JSONObject tempJsonObject = null;
        String exchangeConfig = preferences.getString("current_exchange_config", null);
        if (exchangeConfig != null) {
            try {
                tempJsonObject = new JSONObject(exchangeConfig);
            } catch (JSONException e) {
            }
        }
        return tempJsonObject;
    }


    /**
     * Returns null for a missing value or unparseable text.
     */
    public JSONArray getMultipleExchangeConfig() {
        SharedPreferences preferences = getPrefs();
        JSONArray tempJsonArray = null;
        String exchangeConfig = preferences.getString("current_multiple_exchange_config", null);
        if (exchangeConfig != null) {
            try {
                tempJsonArray = new JSONArray(exchangeConfig);
            } catch (JSONException e) {
            }
        }
        return tempJsonArray;
    }


    /**
     * Same steps as mergeDeviceFile on the multiple exchange list: stores the
     * Util.jsonArrayDifference result, or null when no list exists or the result is empty.
     */
    public boolean mergeMultipleExchangeConfig(JSONObject exchangeConfig) {
        SharedPreferences preferences = getPrefs();
        JSONArray tempJsonArray = getMultipleExchangeConfig();
        String settingVal = null;
        if (tempJsonArray != null) {

            JSONArray temp = new JSONArray();
            temp.put(exchangeConfig);

            JSONArray mergedArr = Util.jsonArrayDifference(tempJsonArray, temp);

            if (mergedArr.length() > 0)
                settingVal = mergedArr.toString();
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("current_multiple_exchange_config", settingVal);
        return editor.commit();
    }

    /**
     * Same as addDeviceFile on the multiple exchange list: a null object returns false, otherwise
     * it is appended without a duplicate check.
     */
    public boolean addMultipleExchangeConfig(JSONObject exchangeConfig) {
        SharedPreferences preferences = getPrefs();
        if (exchangeConfig != null) {
            JSONArray tempJsonArray = getMultipleExchangeConfig();
            if (tempJsonArray == null)
                tempJsonArray = new JSONArray();
            tempJsonArray.put(exchangeConfig);


            String settingVal = tempJsonArray.toString();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("current_multiple_exchange_config", settingVal);
            return editor.commit();
        } else
            return false;
    }


    public boolean setCurrentProxyConfig(JSONObject proxyConfig) {
        SharedPreferences preferences = getPrefs();
        String settingVal = proxyConfig != null ? proxyConfig.toString() : null;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("current_proxy_config", settingVal);
        return editor.commit();
    }

    public JSONObject getCurrentProxyConfig() {
        SharedPreferences preferences = getPrefs();
        JSONObject tempJsonObject = null;
        String proxyConfig = preferences.getString("current_proxy_config", null);
        if (proxyConfig != null) {
            try {
                tempJsonObject = new JSONObject(proxyConfig);
            } catch (JSONException e) {
            }
        }
        return tempJsonObject;
    }

    /**
     * Kept in the common file, unlike the exchange and proxy settings, so the theme does not
     * depend on the stored user name.
     */
    public boolean setCustomThemeConfig(JSONObject customThemeConfig) {
        SharedPreferences preferences = getCommonPrefs();
        String customThemeConfigString = customThemeConfig != null ? customThemeConfig.toString() : null;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("custom_theme_config", customThemeConfigString);
        return editor.commit();
    }

    public JSONObject getCustomThemeConfig() {
        SharedPreferences preferences = getCommonPrefs();
        JSONObject tempJsonObject = null;
        String customThemeConfig = preferences.getString("custom_theme_config", null);
        if (customThemeConfig != null) {
            try {
                tempJsonObject = new JSONObject(customThemeConfig);
            } catch (JSONException e) {
            }
        }
        return tempJsonObject;
    }


    public boolean setCustomThemeLogoPath(String customThemeLogoPath) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString("custom_theme_logo_path", customThemeLogoPath);
        return editor.commit();
    }


    public String getCustomThemeLogoPath() {
        return getCommonPrefs().getString("custom_theme_logo_path", null);
    }


    public boolean setWallpaperPath(String wallpaperPath) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString("wallpaper_path", wallpaperPath);
        return editor.commit();
    }


    public String getWallpaperPath() {
        return getCommonPrefs().getString("wallpaper_path", "");
    }


    public boolean setVoipUrl(String voipUrl) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("voip_url", voipUrl);
        return editor.commit();
    }


    public String getVoipUrl() {
        return getPrefs().getString("voip_url", "");
    }

    public boolean setStartupLogin(boolean val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("startup_login", val);
        return editor.commit();
    }

    public boolean isStartupLogin() {
        return getPrefs().getBoolean("startup_login", false);
    }

    public boolean setStartupLogout(boolean val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("startup_logout", val);
        return editor.commit();
    }

    public boolean isStartupLogout() {
        return getPrefs().getBoolean("startup_logout", false);
    }

    public boolean setStartupKiosk(boolean val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("startup_kiosk", val);
        return editor.commit();
    }

    public boolean isStartupKiosk() {
        return getPrefs().getBoolean("startup_kiosk", false);
    }

    public boolean setSingleApp(String val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("single_app", val);
        return editor.commit();
    }

    public String getSingleApp() {
        return getPrefs().getString("single_app", null);
    }

    public int getLogCheckPeriod() {
        return getPrefs().getInt("log_check_period", 60);
    }

    public boolean setLogCheckPeriod(Integer logCheckPeriod) {
        int val = logCheckPeriod == null ? 60 : logCheckPeriod.intValue();
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("log_check_period", val);
        return editor.commit();
    }

    /**
     * Falls back to getDefaultOfflineTime when nothing is stored; the setter uses the same method
     * for null.
     */
    public int getLastConnectionAllowedOfflineTime() {
        return getPrefs().getInt("last_connection_allowed_offline_time", getDefaultOfflineTime());
    }

    public boolean setLastConnectionAllowedOfflineTime(Integer lastConnectionAllowedOfflineTime) {
        int val = lastConnectionAllowedOfflineTime == null ? getDefaultOfflineTime() : lastConnectionAllowedOfflineTime.intValue();
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("last_connection_allowed_offline_time", val);
        return editor.commit();
    }

    public boolean isSyncAfterSendGcmRegId() {
        return getCommonPrefs().getBoolean("sync_after_send_gcm_reg_id", false);
    }

    public boolean setSyncAfterSendGcmRegId(boolean syncAfterSendGcmRegId) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("sync_after_send_gcm_reg_id", syncAfterSendGcmRegId);
        return editor.commit();
    }

    public String getImei() {
        return getBasePrefs().getString("imei", "");
    }

    /**
     * The imei sits in the base file, so it does not depend on the stored user name; each set also
     * updates ACRA's crash report data.
     */
    public boolean setImei(String imei) {
        ACRA.getErrorReporter().putCustomData("imei", imei);
        final SharedPreferences.Editor editor = getBasePrefs().edit();
        editor.putString("imei", imei);
        return editor.commit();
    }

    public boolean isRequireEncryption() {
        return getPrefs().getBoolean("require_encryption", false);
    }

    public boolean setRequireEncryption(boolean requireEncryption) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("require_encryption", requireEncryption);
        return editor.commit();
    }

    public boolean isDisableRotation() {
        return getPrefs().getBoolean("disable_rotation", false);
    }

    public boolean setDisableRotation(boolean disableRotation) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("disable_rotation", disableRotation);
        return editor.commit();
    }

    public String getDisplayName() {
        return getCommonPrefs().getString("display_name", "");
    }

    public boolean setDisplayName(String displayName) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString("display_name", displayName);
        return editor.commit();
    }

    public boolean setMdmUpdateVersion(String mdmUpdateVersion) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString("mdm_update_version", mdmUpdateVersion);
        return editor.commit();
    }

    public String getMdmUpdateVersion() {
        return getCommonPrefs().getString("mdm_update_version", "");
    }

    /**
     * Returns the framework's set instance; addRemovedSystemApp copies it before adding.
     */
    public Set<String> getRemovedSystemApps() {
        return getCommonPrefs().getStringSet("current_removed_system_apps", new HashSet<String>());
    }

    public boolean addRemovedSystemApp(String packageName) {
        SharedPreferences preferences = getCommonPrefs();
        Set<String> removedSystemApps = new HashSet<>(preferences.getStringSet("current_removed_system_apps", new HashSet<String>()));

        removedSystemApps.add(packageName);

        final SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet("current_removed_system_apps", removedSystemApps);
        return editor.commit();

    }

    /**
     * Each stored string is parsed into a JSONObject; strings that fail to parse are skipped after
     * the stack trace is printed, so the array can be shorter than the set. Set order is
     * undefined, so element order can differ between calls.
     */
    public JSONArray getPermissionGrantStates() {
        Set<String> permissionGrantStatesSet =
                getCommonPrefs().getStringSet("current_permission_grant_states", new HashSet<String>());
        JSONArray jsonArray = new JSONArray();
        for (String s : permissionGrantStatesSet) {
            try {
                jsonArray.put(new JSONObject(s));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    /**
     * Duplicates are detected on the exact JSON text: two objects with the same fields written in
     * a different key order are kept as two entries.
     */
    public boolean addPermissionGrantState(JSONObject permissionGrantState) {
        SharedPreferences preferences = getCommonPrefs();
        Set<String> permissionGrantStatesSet =
                new HashSet<>(preferences.getStringSet("current_permission_grant_states", new HashSet<String>()));

        permissionGrantStatesSet.add(permissionGrantState.toString());

        final SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet("current_permission_grant_states", permissionGrantStatesSet);
        return editor.commit();
    }

    public boolean removePermissionGrantState(JSONObject permissionGrantState) {
        SharedPreferences preferences = getCommonPrefs();
        Set<String> permissionGrantStatesSet =
                new HashSet<>(preferences.getStringSet("current_permission_grant_states", new HashSet<String>()));

        // Removes the first entry that Util.jsonObjectsEqual matches. The break is required
        // because removing from a HashSet while iterating it makes the next loop step throw
        // ConcurrentModificationException.
        for (String s : permissionGrantStatesSet) {
            try {
                if (Util.jsonObjectsEqual(new JSONObject(s), permissionGrantState)) {
                    permissionGrantStatesSet.remove(s);
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet("current_permission_grant_states", permissionGrantStatesSet);
        return editor.commit();
    }

    public boolean setActivateAllSystemApps(boolean activateAllSystemApps) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("activate_all_system_apps", activateAllSystemApps);
        return editor.commit();
    }

    public boolean isActivateAllSystemApps() {
        return getCommonPrefs().getBoolean("activate_all_system_apps", false);
    }

    public String getLastKnownBestLocationField() {
        return getCommonPrefs().getString("field_name_last_know_best_location", "");
    }

    public boolean setLastKnownBestLocationField(String lastKnownBestLocationFieldName) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putString("field_name_last_know_best_location", lastKnownBestLocationFieldName);
        return editor.commit();
    }

    public int getFieldNameDateCheckCount() {
        return getCommonPrefs().getInt("field_name_date_check_count", -1);
    }

    public boolean setFieldNameDateCheckCount(int count) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putInt("field_name_date_check_count", count);
        return editor.commit();
    }

    public boolean isForceVpn() {
        return getPrefs().getBoolean("force_vpn", false);
    }

    public boolean setForceVpn(boolean forceVpn) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("force_vpn", forceVpn);
        return editor.commit();
    }

    /**
     * Returns 60 until a value is written through a generic int setter; this class has no
     * dedicated one.
     */
    public int getLastConnectionAlertPeriod() {
        return getPrefs().getInt("last_connection_alert_period", 60);
    }

    /**
     * Opens "<user_name>-settings", which lacks the PrefManager prefix, so clearPrefFiles does not
     * clear it; with no user name the file is "-settings".
     */
    public SharedPreferences getSettingsPrefs() {
        return appContext.getSharedPreferences(getSettingsName(), Context.MODE_PRIVATE);
    }

    public String getSettingsName() {
        return getUserName() + "-settings";
    }

    /**
     * Stores the caller's set as given; getNotificationBlockedApps returns the framework's
     * instance, which must not be modified.
     */
    public boolean setNotificationBlockedApps(Set<String> notificationBlockedApps) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putStringSet("notification_blocked_apps", notificationBlockedApps);
        return editor.commit();
    }

    public Set<String> getNotificationBlockedApps() {
        return getCommonPrefs().getStringSet("notification_blocked_apps", new HashSet<String>());
    }

    public boolean setSavedApnsIds(Set<String> apnsIds) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putStringSet("saved_apns_ids", apnsIds);
        return editor.commit();
    }

    public Set<String> getSavedApnsIds() {
        return getCommonPrefs().getStringSet("saved_apns_ids", new HashSet<String>());
    }

    public boolean setSecureVpnIsLaunched(boolean val) {
        final SharedPreferences.Editor editor = getCommonPrefs().edit();
        editor.putBoolean("secure_vpn_is_launched", val);
        return editor.commit();
    }

    public boolean isSecureVpnIsLaunched() {
        return getCommonPrefs().getBoolean("secure_vpn_is_launched", false);
    }

    public boolean setWaitingVpnSettings(JSONObject waitingVpnSettings) {
        SharedPreferences preferences = getPrefs();
        String vpnSettings = waitingVpnSettings != null ? waitingVpnSettings.toString() : null;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("waiting_vpn_settings", vpnSettings);
        return editor.commit();
    }

    /**
     * Returns null for a missing value or unparseable text.
     */
    public JSONObject getWaitingVpnSettings() {
        SharedPreferences preferences = getPrefs();
        JSONObject tempJsonObject = null;
        String waitingVpnSettings = preferences.getString("waiting_vpn_settings", null);
        if (waitingVpnSettings != null) {
            try {
                tempJsonObject = new JSONObject(waitingVpnSettings);
            } catch (JSONException e) {
            }
        }
        return tempJsonObject;
    }

    public boolean putScopedInt(boolean perUser, String key, int value) {

        SharedPreferences prefs = perUser ? getPrefs() : getCommonPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        return editor.commit();
    }


    public int getLogRotateSize() {
        return getPrefs().getInt("log_rotate_size", 6);
    }

    /**
     * Each beacon goes through Gson to JSON text and then into a JSONObject; one that fails to
     * parse is logged and left out while the rest are saved. An empty list stores "[]".
     */
    public boolean setBeaconList(ArrayList<BeaconSummary> beaconList) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < beaconList.size(); i++) {
            try {
                String beaconString = new Gson().toJson(beaconList.get(i));
                JSONObject object = new JSONObject(beaconString);
                jsonArray.put(object);
            } catch (JSONException e) {
                Log.e("PrefManager", "storeSendBeaconList: ", e);
            }
        }
        editor.putString("beacon_list", jsonArray.toString());
        return editor.commit();
    }

    /**
     * If nothing is stored, the defaults from BrisaRoHelper are returned. Those defaults are not
     * saved.
     */
    public Map<String, Integer> getQuickMessages(Context context) {
        Gson gson = new GsonBuilder().create();
        String quickMessages = getPrefs().getString("quick_messages_list", null);
        if (quickMessages == null) {
            return BrisaRoHelper.getDefaultQuickMessages(context);
        }
        return gson.fromJson(quickMessages, new TypeToken<Map<String, Integer>>() {
        }.getType());
    }

    /**
     * Returns true until false has been stored.
     */
    public boolean isWarnNetworkLocationOff() {
        return getPrefs().getBoolean("warn_network_location_off", true);
    }


    public boolean setWarnNetworkLocationOff(boolean val) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("warn_network_location_off", val);

        return editor.commit();
    }


    /**
     * Saves the ID together with the current app version code in one commit; getRegistrationId
     * compares against that version later.
     */
    public boolean setRegistrationId(String regid) {
        SharedPreferences preferences = getCommonPrefs();
        int appVersion = appHelper.getAppVersionCode();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("registration_id", regid);
        editor.putInt("appVersion", appVersion);
        return editor.commit();
    }

    public String getRegistrationId() {
        final SharedPreferences preferences = getCommonPrefs();
        String registrationId = preferences.getString("registration_id", "");
        // a registration ID stored by another app version is not returned
        int registeredVersion = preferences.getInt("appVersion", Integer.MIN_VALUE);
        // Integer.MIN_VALUE as the default means an ID saved without a version also counts as
        // stale and gives "".
        if (registeredVersion != appHelper.getAppVersionCode()) {
            AppLog.info("PrefManager", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Returns the stored ID without the version check, "" when absent.
     */
    public String getRegistrationIdRaw() {
        final SharedPreferences preferences = getCommonPrefs();
        return preferences.getString("registration_id", "");
    }

    public boolean setLastLogAppUsageDuration(long val) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_log_app_usage_duration", val);

        return editor.commit();
    }

    /**
     * When nothing is stored, a start time one check period plus one millisecond in the past is
     * computed and saved, so later calls return that same value until it is overwritten.
     */
    public long getLastLogAppUsageDuration() {
        long logAppUsageDuration = getPrefs().getLong("last_log_app_usage_duration", 0);
        if (logAppUsageDuration == 0) {
            // getAppUpdateCheckPeriod() is in minutes and multiplied as a long (60L), so the
            // milliseconds do not overflow int. Seven days is 604800000 ms.
            logAppUsageDuration = new Date().getTime() - getAppUpdateCheckPeriod() * 60L * 1000 - 1;
            setLastLogAppUsageDuration(logAppUsageDuration);
        }
        return logAppUsageDuration;
    }

    /**
     * Returns 10080 until a value is stored; getLastLogAppUsageDuration treats the number as
     * minutes.
     */
    int getAppUpdateCheckPeriod() {
        return getPrefs().getInt("app_update_check_period", 10080);
    }

    /**
     * Clears every preference file whose name starts with "PrefManager-", covering the base,
     * common and per-user files of all users; "-settings" files do not match and stay. apply()
     * returns before the writes finish, and the emptied files remain on disk.
     */
    @SuppressLint("InlinedApi")
    public void clearPrefFiles() {
        // The path is built from the data directory of appContext, so after the migration it
        // lists the device protected files that are the active ones.
        File sharedPrefsDir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new File(appContext.getDataDir(), "shared_prefs") : new File(appContext.getApplicationInfo().dataDir, "shared_prefs");
        String extension = ".xml";
        // The filter checks only the prefix; list() returns null for a missing directory, which
        // the null check after it handles.
        String[] filenames = sharedPrefsDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith("PrefManager-");
            }
        });
        if (filenames != null) {
            for (String filename : filenames) {
                // Strips ".xml" to get the name getSharedPreferences expects:
                // "PrefManager-common.xml" becomes "PrefManager-common".
                String prefsName = filename.replace(extension, "");
                appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().clear().apply();
            }
        }
    }

    /**
     * Empties one user's file by name and leaves user_name and the common file alone; when given
     * the current user it clears the file getPrefs is using.
     */
    public void clearPreferencesFor(String user) {
        appContext.getSharedPreferences(prefKeyPrefix + "-" + user, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Null removes the key, so getTextMessageDeleteTimeout reports no timeout as null rather than
     * a number.
     */
    public boolean setTextMessageDeleteTimeout(Integer timeout) {
        SharedPreferences.Editor editor = getPrefs().edit();
        if (timeout == null)
            editor.remove("text_message_delete_timeout");
        else
            editor.putInt("text_message_delete_timeout", timeout);
        return editor.commit();
    }

    /**
     * Returns null when the key is absent; the 0 passed to getInt is only reached after contains
     * has found the key.
     */
    public Integer getTextMessageDeleteTimeout() {
        if (getPrefs().contains("text_message_delete_timeout"))
            return getPrefs().getInt("text_message_delete_timeout", 0);
        else
            return null;
    }


}
