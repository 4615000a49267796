/*
 * Static helpers shared across the agent: checks of the device management state (device owner,
 * profile owner, work profile, KnoxManager state), scheduling of alarms and block checks, JSON
 * comparisons, crash reporting through ACRA, and small file, string and service utilities. Many
 * helpers cache values in static fields the first time they run, so results such as the block
 * check period, the home screen packages or the device policy managers stay fixed for the life of
 * the process. Exception reports pass through shouldReportException, which keeps a record per
 * stack trace in the preferences and lets an identical trace through only about once a day.
 * getSettingsStore and getProfileStore build a new PrefManager or KnoxManager on each call while
 * their static field is unset.
 */
package com.lannomex.android.bormdm.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.lannomex.android.bormdm.app.queue.QueueItem;
import com.lannomex.android.bormdm.app.services.AlwaysRunningService;
import com.lannomex.android.bormdm.app.services.AvailabilityCheckerService;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.devicepolicy.SystemDeviceManager;
import receivers.PowerSaveModeReceiver;

/**
 * Utility class for general purposes
 */
public final class Util {

    /**
     * One-shot flags: deviceLogAlarmSet is set by scheduleDeviceLogSend, and
     * availabilityCheckerSet keeps scheduleAvailabilityChecker from arming its alarm twice until
     * resetAvailabilityChecker clears it.
     */
    private static boolean deviceLogAlarmSet;
    private static boolean availabilityCheckerSet;
    /**
     * The block and single-app check periods are read from settings on first use and then reused;
     * once a loaded flag is set, these methods do not pick up a later change to the setting.
     */
    private static boolean blockPeriodLoaded;
    private static long appBlockPeriod;
    private static boolean singleAppPeriodLoaded;
    private static long singleAppPeriod;
    /**
     * Read through getSettingsStore and getProfileStore, which fall back to a new instance on
     * every call while these fields are null.
     */
    private static PrefManager settingsStore;
    private static KnoxManager profileStore;
    /**
     * devicePolicyManager is the plain (child) manager and parentDevicePolicyManager is the one
     * for the personal side; getDevicePolicyManagerInstance fills both lazily, and
     * isBlockableAndVisible shares the first.
     */
    private static DevicePolicyManager devicePolicyManager;
    private static DevicePolicyManager parentDevicePolicyManager;
    private static ComponentName adminComponent;
    /**
     * Caches for isAppBlockable, each filled on its first call; the home screen list is not
     * refreshed if another home app is installed later.
     */
    private static String packageNameCache;
    private static String launcherPackageCache;
    private static List<String> homeScreenPackages;
    private static PackageManager packageManagerCache;

    /**
     * Process-wide flags set by setManagedMode and setKioskMode; they are held in memory only and
     * are not written to settings.
     */
    private static boolean managedMode;
    /**
     * Set once the preferences and databases have been moved to device protected storage in this
     * process; migrationDisabled keeps PreferenceStore from moving them at all.
     */
    private static volatile boolean preferencesMigrated;
    private static boolean migrationDisabled;
    private static boolean kioskMode;
    /**
     * When debugConfig is enabled, alarms use one-minute periods, getServerUrl returns a fixed URL
     * and the message about ACRA not being initialised is not logged.
     */
    private static final DeviceSettingsBase debugConfig = new DeviceSettingsBase();

    /**
     * Selects which manager getDevicePolicyManagerInstance returns: PARENT for the personal side
     * of a work profile, CHILD for the manager the app runs under.
     */
    public enum InstanceType {
        PARENT,
        CHILD
    }

    /**
     * Looks up a fixed package; NameNotFoundException means it is not installed, so the result is
     * a plain presence test.
     */
    public static boolean isSecureHomeInstalled(Context context){
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo("com.lannomex.android.borsecurehome", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Checks whether device is in Managed Profile
     *
     * @return boolean
     */
    public static boolean isWorkProfile(Context context) {
        // On N and later the system is asked directly with the admin component, and a
        // SecurityException counts as no work profile. On L to M, being profile owner is used
        // instead; older releases return false.
        DevicePolicyManager adminManager = getDevicePolicyManager(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                return adminManager.isManagedProfile(MdmDeviceAdmin.getComponentName(context));
            } catch (SecurityException e) {
                return false;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return isProfileOwner(context);
        } else {
            return false;
        }
    }

    /**
     * Checks whether device is Device Owner
     *
     * @return boolean
     */
    public static boolean isDeviceOwner(Context context) {
        // Device ownership can only be queried from JELLY_BEAN_MR2 on; a null policy service also
        // yields false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            return devicePolicyManager != null && devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
        }
        return false;
    }

    /**
     * Checks if the device should have a locked down behaviour
     *
     * @param context the Application context
     *
     * @return false only if the device is the parent of a work/company profile and not a device owner
     */
    public static boolean isLockedDown(Context context) {
        // Both parent flags come from stored preferences rather than a live system query, so the
        // result follows what was last saved there.
        PrefManager prefManager = getSettingsStore(context);
        boolean isDeviceOwner = isDeviceOwner(context);

        boolean isParent = prefManager.isParentOfWorkProfile() || prefManager.isParentOfCompanyWorkProfile();
        return !isParent || isDeviceOwner;
    }

    /**
     * Checked only from R on, so earlier releases return false. The device must be organization
     * owned and this app must run inside the work profile, so the personal side of such a device
     * returns false.
     */
    public static boolean isCompanyOwnedWorkProfile(Context context) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        boolean isCompanyOwnedWorkProfile = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // A SecurityException is treated as not company owned.
                isCompanyOwnedWorkProfile = dpm.isOrganizationOwnedDeviceWithManagedProfile()
                    && Util.isWorkProfile(context);
            } catch (SecurityException ignored) {
            }
        }
        return isCompanyOwnedWorkProfile;
    }

    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            // A missing package raises NameNotFoundException, which maps to false.
            pm.getPackageInfo(packagename, getInstalledQueryFlags());
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Uses a LOLLIPOP API; isWorkProfile calls it only on L and later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isProfileOwner(Context context) {
        return getDevicePolicyManager(context).isProfileOwnerApp(context.getPackageName());
    }

    /**
     * Resolves the default HOME activity and returns true only on an exact match with the fixed
     * kiosk package; a null resolve result throws NullPointerException, which is treated as not
     * the kiosk home.
     */
    public static boolean isSamsungKioskHome(Context context){

        boolean isDefaultHome = false;
        try
        {
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            final ResolveInfo res = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (res.activityInfo.packageName.equals("com.sec.android.kiosk")) {
                isDefaultHome = true;
            }
        }
        catch(NullPointerException ne)
        {
            isDefaultHome = false;
        }
        return isDefaultHome;
    }


    /**
     *
     * Compares two JSONArrays and returns the list1 minus list2
     * @param list1
     * @param list2
     * @return resulting array
     */
    public static JSONArray jsonArrayDifference(JSONArray list1, JSONArray list2){
        // Each element is read with getString and reparsed by Gson, so the comparison is
        // structural: objects with the same members in a different order count as equal.
        JsonParser parser = new JsonParser();
        List<JsonElement> channels1 = new ArrayList<>();
        List<JsonElement> channels2 = new ArrayList<>();
        // Elements that cannot be read are logged and skipped, so they neither appear in the
        // result nor remove anything from it.
        for(int i=0; i<list1.length(); i++){
            try {
                channels1.add(parser.parse(list1.getString(i)));
            } catch (JSONException e) {
                AppLog.errorTrace("Util", "jsonArrayDifference list1 JSONException", e);
            }
        }
        for(int i=0; i<list2.length(); i++){
            try {
                channels2.add(parser.parse(list2.getString(i)));
            } catch (JSONException e) {
                AppLog.errorTrace("Util", "jsonArrayDifference list2 JSONException", e);
            }
        }
        // removeAll drops every copy in list1 that equals any element of list2; for example
        // [{"a":1},{"b":2},{"b":2}] minus [{"b":2}] leaves [{"a":1}].
        channels1.removeAll(channels2);
        JSONArray result = new JSONArray();
        for(JsonElement element: channels1){
            try {
                // Each remaining Gson element goes back to an org.json value through its JSON
                // text, so objects come back as JSONObject rather than as strings.
                result.put(new JSONTokener(element.toString()).nextValue());
            } catch (JSONException e) {
                AppLog.errorTrace("Util", "jsonArrayDifference result JSONException", e);
            }
        }
        return result;
    }

    /**
     * Compares the two objects as Gson trees built from their JSON text, so member order does not
     * affect the result.
     */
    public static boolean jsonObjectsEqual(JSONObject obj1, JSONObject obj2){
        JsonParser parser = new JsonParser();
        JsonElement json1 = parser.parse(obj1.toString());
        JsonElement json2 = parser.parse(obj2.toString());
        return json1.equals(json2);
    }

    /**
     * Returns the first element of haystack that is structurally equal to needle, or null; a
     * non-object element makes getJSONObject throw JSONException to the caller.
     */
    public static JSONObject findMatchingJsonObject(JSONArray haystack, JSONObject needle) throws JSONException {
        for(int i=0; i< haystack.length(); i++){
            if(jsonObjectsEqual(haystack.getJSONObject(i), needle)){
                return haystack.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Each call registers another PowerSaveModeReceiver on the given context; any failure is
     * logged and sent to ACRA instead of being thrown.
     */
    public static void registerPowerSaveReceiver(Context serviceContext){
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            serviceContext.registerReceiver(new PowerSaveModeReceiver(), intentFilter);
        } catch (Exception e) {
            AppLog.errorTrace("Util", "Exception", e);
            reportExceptionToAcra(e, serviceContext);
        }
    }

    /**
     * Sends t to ACRA as a silent, non-crash report. Custom data goes under numbered keys: the
     * args first, then "not_crashed", then the count from shouldReportException. With one arg and
     * a count of 3, key_0 is the arg, key_1 is "not_crashed" and key_2 is "3".
     */
    public static void reportExceptionToAcra(Throwable t, Context context, String... args) {
        if (!ACRA.isInitialised()) {
            if (!debugConfig.isEnabled()) {
                AppLog.errorTrace("Util", "reportExceptionToAcra: ACRA is not initialized, cannot report exception with custom data=" + Arrays.toString(args), t);
            }
            return;
        }
        // -1 means the same trace was already seen within the last day, or hashing failed, and
        // nothing is sent. -10 means the stored record could not be read, so the report goes out
        // without a count key.
        int reportExceptionFlag = shouldReportException(t, context);
        if (reportExceptionFlag == -1) {
            return;
        }
        for (int i=0; i<args.length; i++){
            ACRA.getErrorReporter().putCustomData("key_" + i, args[i]);
        }
        ACRA.getErrorReporter().putCustomData("key_" + args.length, "not_crashed");
        if (reportExceptionFlag != -10) {
            ACRA.getErrorReporter().putCustomData("key_" + (args.length + 1), Integer.toString(reportExceptionFlag));
        }
        ACRA.getErrorReporter().handleSilentException(t);
        // Custom data stays on the shared error reporter, so the keys are removed after sending to
        // keep them off later reports.
        for (int i=0; i<args.length; i++){
            ACRA.getErrorReporter().removeCustomData("key_" + i);
        }
        ACRA.getErrorReporter().removeCustomData("key_" + args.length);
        if (reportExceptionFlag != -10) {
            ACRA.getErrorReporter().removeCustomData("key_" + (args.length + 1));
        }
    }

    /**
     * Enables or disables both background services together; DONT_KILL_APP applies the change
     * without killing the app's process.
     */
    public static void setComponentsEnabled(Context serviceContext, boolean isEnabled){
        PackageManager packageManager = serviceContext.getPackageManager();
        if (isEnabled){
            packageManager.setComponentEnabledSetting(new ComponentName(serviceContext, AlwaysRunningService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            packageManager.setComponentEnabledSetting(new ComponentName(serviceContext, AvailabilityCheckerService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } else {

            packageManager.setComponentEnabledSetting(new ComponentName(serviceContext, AlwaysRunningService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

            packageManager.setComponentEnabledSetting(new ComponentName(serviceContext, AvailabilityCheckerService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Clearing the flag lets scheduleAvailabilityChecker arm the alarm again, and its
     * FLAG_CANCEL_CURRENT replaces the previous pending intent, so the new period takes over.
     */
    public static void resetAvailabilityChecker(Context context) {
        availabilityCheckerSet = false;
        scheduleAvailabilityChecker(context);
    }

    /**
     * Stores the record as JSON text, for example {"time":1000,"count":2}, under the checksum key
     * that shouldReportException reads back.
     */
    private static void saveExceptionRecord(
            PrefManager prefMng, String key, long time, int count) throws JSONException {
        JSONObject val = new JSONObject();
        val.put("time", time);
        val.put("count", count);
        prefMng.putCommonString(key, val.toString());
    }

    /**
     * Reads the check period once, then schedules AppBlockService with the cached value on every
     * call.
     */
    public static void updateAppBlockPeriod(Context context) {
        if (!blockPeriodLoaded) {
            appBlockPeriod = getSettingsStore(context).getAppBlockCheckPeriod();
            blockPeriodLoaded = true;
        }
        AppBlockService.scheduleBlockCheck(appBlockPeriod);
    }

    /**
     * From R on, returns a context backed by device protected storage, which can be read before
     * the user first unlocks the device. On earlier releases, or on any error, the given context
     * is returned unchanged.
     */
    public static Context getDeviceProtectedContext(Context context){
        Context deviceContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
            try {
                deviceContext = context.createDeviceProtectedStorageContext();
            } catch (NoSuchMethodError err) {
                AppLog.error("Util", "Not Found Method in setDeviceEncryptedContext" + err);
            } catch ( Exception err) {
                AppLog.error("Util", "Unknown Error in setDeviceEncryptedContext" + err);
            }
        }
        return deviceContext;
    }

    /**
     * Arms a single wake-up alarm that may fire while the device is idle in Doze. It does not
     * repeat, so another call is needed for each further send, and nothing is scheduled unless
     * isLogSendDozeMode is set.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void scheduleDeviceLogSend(Context context) {
        PrefManager settings = getSettingsStore(context);
        if (!settings.isLogSendDozeMode()) {
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, DeviceLogsSendReceiver.class);
        PendingIntent sendFilePendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        long logSendPeriodMillis;
        if (debugConfig.isEnabled()) {
            logSendPeriodMillis = 1 * 60000;
        } else {
            // The setting is in minutes: 30 gives 1,800,000 ms, and the long literal keeps the
            // product out of int arithmetic.
            logSendPeriodMillis = settings.getLogFileSendPeriod() * 60000L;
        }
        AppLog.debug("Util", "Device Log Send Period=" + logSendPeriodMillis);
        am.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + logSendPeriodMillis,
                sendFilePendingIntent
        );
        deviceLogAlarmSet = true;
    }

    /**
     * Uses the same load-once caching as updateAppBlockPeriod, here for SingleAppService.
     */
    public static void scheduleSingleAppService(Context context) {
        if (!singleAppPeriodLoaded) {
            singleAppPeriod = getSettingsStore(context).getSingleAppCheckPeriod();
            singleAppPeriodLoaded = true;
        }
        SingleAppService.scheduleCheck(singleAppPeriod);
    }

    /**
     * Adds three fixed system packages and this app's own package to the caller's list in place,
     * skipping any already present, so repeated calls add no duplicates.
     */
    public static void addDefaultAllowedPackages(Context appContext, ArrayList<String> allowedPackages) {
        if (!allowedPackages.contains("com.samsung.android.knox.containercore")) {
            allowedPackages.add("com.samsung.android.knox.containercore");
        }
        if (!allowedPackages.contains("com.samsung.klmsagent")) {
            allowedPackages.add("com.samsung.klmsagent");
        }
        if (!allowedPackages.contains("com.wssyncmldm")) {
            allowedPackages.add("com.wssyncmldm");
        }
        if (!allowedPackages.contains(appContext.getPackageName())) {
            allowedPackages.add(appContext.getPackageName());
        }
    }

    /**
     * The first call caches this app's package, the settings package, the package manager and the
     * home screen packages in static fields; later calls reuse them even when a different context
     * is passed.
     */
    public static boolean isAppBlockable(Context context, String packageName) {
        if (packageNameCache == null) {
            packageNameCache = context.getPackageName();
        }

        if (launcherPackageCache == null) {
            launcherPackageCache = getSettingsPackageName(context);
        }

        if (packageManagerCache == null) {
            packageManagerCache = context.getPackageManager();
        }

        if (homeScreenPackages == null) {
            homeScreenPackages = getHomeScreenPackages(context);
        }

        // Blockable only when the package is not this app, the settings app, the fixed store
        // package or a home screen app, and it has a launch intent; if no settings app was found,
        // the cached empty name matches no package.
        return !packageNameCache.equals(packageName) // Do not block ourselves
                && !launcherPackageCache.equals(packageName) // Do not block settings app
                && !("com.android.vending").equals(packageName) // Do not block play store
                && packageManagerCache.getLaunchIntentForPackage(packageName) != null // Only block launchable apps
                && !homeScreenPackages.contains(packageName); // Do not block home screen apps
    }

    /**
     * True only when KnoxManager reports Knox available, the app runs under the main package name
     * and the add-on package is installed alongside it.
     */
    public static boolean isSamsungVariant(Context context) {
        return getProfileStore(context).isKnoxAvailable() &&
                "com.lannomex.android.bormdm.app".equals(context.getPackageName()) &&
                isPackageInstalled(context, "com.lannomex.android.bormdm.app.samsung");
    }

    /**
     * Adds a hidden-app test to isAppBlockable, using the CHILD policy manager and the admin
     * component, both cached in static fields on first use.
     */
    public static boolean isBlockableAndVisible(Context context, String packageName) {
        if (devicePolicyManager == null) {
            devicePolicyManager = getDevicePolicyManagerInstance(context, InstanceType.CHILD);
        }
        if (adminComponent == null) {
            adminComponent = new ComponentName(context, MdmDeviceAdmin.class);
        }
        return isAppBlockable(context, packageName)
                && !devicePolicyManager.isApplicationHidden(adminComponent, packageName);
    }

    /**
     * The fix is fresh when it is no older than freshDurationMillis: with 60000, a fix taken 30 s
     * ago passes and one taken 90 s ago fails. A null location is never fresh, and a timestamp in
     * the future gives a negative age and passes.
     */
    public static boolean isLocationFresh(Location location, long freshDurationMillis) {
        if (location != null) {
            long locationTimeMillis = location.getTime();
            return freshDurationMillis >= (System.currentTimeMillis() - locationTimeMillis);
        }
        return false;
    }

    /**
     * The result has a's runtime component type and holds a's elements followed by b's, so arrays
     * of lengths 2 and 3 give length 5.
     */
    public static <T> T[] concatArrays(T[] a, T[] b) {
        T[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * An interrupt is logged and the thread's interrupt flag is set again so callers can still see
     * it; a negative duration is logged instead of thrown.
     */
    public static void sleepSafely(long waitPeriodMillis) {
        try {
            Thread.sleep(waitPeriodMillis);
        } catch (InterruptedException e) {
            AppLog.warnTrace("Util", "InterruptedException at sleep", e);
            Thread.currentThread().interrupt();
        } catch (IllegalArgumentException ilarg) {
            AppLog.error("Util", "Invalid value in sleep: " + waitPeriodMillis);
        }
    }

    /**
     * Returns a File in subFolder under the app's internal files directory, creating the folder
     * when needed, but the file itself is not created. The extension is appended as given, so
     * "photo" and ".jpg" give photo.jpg; a failed mkdirs is only logged.
     */
    public static File createMediaFile(Context context, String subFolder, String baseFileName, String fileExtension) {
        File dirFile = new File(context.getFilesDir().getAbsolutePath(), subFolder);
        if (!dirFile.exists() && !dirFile.mkdirs()) {
            Log.e("Util", "createMediaFile: Parent dir not created");
        }
        return new File(dirFile, baseFileName + fileExtension);
    }

    /**
     * Arms a repeating wake-up alarm for AvailabilityCheckReceiver at most once until the flag is
     * cleared. The first run is 14 s after the call and later runs follow the period from
     * settings, which is used as milliseconds here, unlike the minute-based log send period.
     */
    public static void scheduleAvailabilityChecker(Context context) {
        if (availabilityCheckerSet) {
            return;
        }
        availabilityCheckerSet = true;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AvailabilityCheckReceiver.class);
        PendingIntent checkPendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        long availabilityCheckPeriodMillis;
        if (debugConfig.isEnabled()) {
            availabilityCheckPeriodMillis = 1 * 60000;
        } else {
            availabilityCheckPeriodMillis = getSettingsStore(context).getAvailabilityCheckerPeriod();
        }
        AppLog.debug("Util", "Availability Checker Period=" + availabilityCheckPeriodMillis);
        am.setRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 14000,
                availabilityCheckPeriodMillis,
                checkPendingIntent
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager.AlarmClockInfo alcl = am.getNextAlarmClock();
            if (alcl != null) {
                AppLog.info("Util", "Availability Checker Next Trigger Time=" + alcl.getTriggerTime());
            }
        }
    }

    /**
     * Returns the text after the last dot, or null when there is none: "doc.pdf" gives "pdf" and
     * "doc" gives null, and "doc." also gives null because split drops the trailing empty piece.
     */
    public static String getLastPackageSegment(String str) {
        if (str != null) {
            String[] splitString = str.split("\\.");
            int splitLength = splitString.length;
            if (splitString.length >= 2) {
                return splitString[splitLength - 1];
            }
        }
        return null;
    }

    /**
     * From O on, the started service has to call startForeground soon after it starts, as the
     * platform requires.
     */
    public static void startForegroundServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Builds the mode from the first matching case, then appends "-system" when
     * hasAdminPermissions holds. The managed or add-on branch combines a fixed prefix with a
     * company-owned or device-owner suffix; otherwise the plain names are checked in the order
     * company-owned work profile, device owner, work profile. A device owner that holds the six
     * permissions and is not managed gives "device_owner-system".
     */
    public static String getDeviceManagementMode(Context context) {
        String deviceManagementMode;
        if (isManagedDevice(context) || isSamsungVariant(context)) {
            String deviceModePrefix = "samsung";
            if (Util.isCompanyOwnedWorkProfile(context)) {
                deviceManagementMode = deviceModePrefix + "-company_owned_work_profile";
            } else if (Util.isDeviceOwner(context)) {
                deviceManagementMode = deviceModePrefix + "-device_owner";
            } else {
                deviceManagementMode = deviceModePrefix;
            }
        } else if (Util.isCompanyOwnedWorkProfile(context)) {
            deviceManagementMode = "company_owned_work_profile";
        } else if (Util.isDeviceOwner(context)) {
            deviceManagementMode = "device_owner";
        } else if (Util.isWorkProfile(context)) {
            deviceManagementMode = "work_profile";
        } else {
            deviceManagementMode = "normal";
        }

        if (Util.hasAdminPermissions(context)) {
            deviceManagementMode += "-system";
        }
        return deviceManagementMode;
    }

    /**
     * Looks up the policy service again on each call with no caching, unlike
     * getDevicePolicyManagerInstance.
     */
    public static DevicePolicyManager getDevicePolicyManager(Context context){
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Both managers are cached in static fields on first use. On N and later inside a work
     * profile, the parent is the parent-profile instance bound to the admin component; outside
     * one, it is the same manager. Before N, PARENT returns the plain manager.
     */
    public static DevicePolicyManager getDevicePolicyManagerInstance(Context context, InstanceType instanceType) {
        if (parentDevicePolicyManager == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final DevicePolicyManager devicePolicyManager =
                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (!Util.isWorkProfile(context)) {
                parentDevicePolicyManager = devicePolicyManager;
            } else {
                parentDevicePolicyManager = devicePolicyManager.getParentProfileInstance(
                        MdmDeviceAdmin.getComponentName(context));
            }
        }
        if (devicePolicyManager == null) {
            devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && instanceType == InstanceType.PARENT) {
            return parentDevicePolicyManager;
        }
        return devicePolicyManager;
    }

    /**
     * The key is the Base64 MD5 of the full stack trace, and the record holds a first time and a
     * count. A first sighting saves count 0 and returns 0. Within 24 hours, each repeat raises the
     * count, keeps the first time and returns -1. After that, the record restarts at 0 and the
     * previous count plus one is returned, so after two suppressed repeats, the next one a day
     * later returns 3.
     */
    private static int shouldReportException(Throwable t, Context context) {
        StringWriter errors = new StringWriter();
        t.printStackTrace(new PrintWriter(errors));
        String stackTraceStr = errors.toString();

        try {
            // Base64.DEFAULT wraps its output, so this key ends with a newline and differs from
            // md5Base64's result for the same text.
            String checksum = Base64.encodeToString(
                    MessageDigest.getInstance("MD5").digest(stackTraceStr.getBytes("UTF-8")),
                    Base64.DEFAULT
            );
            PrefManager prefMng = new PrefManager(context);
            String prevStateStr = prefMng.getCommonPrefValue(checksum);
            long now = Calendar.getInstance().getTimeInMillis();
            if (prevStateStr == null || prevStateStr.isEmpty()) {
                saveExceptionRecord(prefMng, checksum, now, 0);
                return 0;
            }

            JSONObject prevState = new JSONObject(prevStateStr);
            long prevTimestamp = prevState.getLong("time");
            int occurrences = prevState.getInt("count");
            // 24 * 3600000 is 86,400,000 ms, one day, which still fits in an int.
            if ((now - prevTimestamp) >= (24 * 3600000)) {
                saveExceptionRecord(prefMng, checksum, now, 0);
                return ++occurrences;
            }

            occurrences++;
            saveExceptionRecord(prefMng, checksum, prevTimestamp, occurrences);

            return -1;
        } catch (NoSuchAlgorithmException nsae) {
            AppLog.error("Util", "NoSuchAlgorithmException: " + nsae.getMessage());
        } catch (UnsupportedEncodingException nsae) {
            AppLog.error("Util", "UnsupportedEncodingException: " + nsae.getMessage());
        } catch (JSONException je) {
            AppLog.error("Util", "JSONException: " + je.getMessage());
            return -10;
        } catch (Exception e) {
            AppLog.error("Util", "Exception: " + e.getMessage());
            return -10;
        }

        return -1;
    }

    /**
     * Returns the unwrapped Base64 of the MD5 of the UTF-8 bytes, 24 characters for the 16-byte
     * digest, or "-1" if hashing fails.
     */
    public static String md5Base64(String im) {
        try {
            String base64MD5;
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(im.getBytes("UTF-8"));
            byte[] digest = md.digest();
            base64MD5 = Base64.encodeToString(digest, Base64.NO_WRAP);
            return base64MD5;
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "-1";
    }

    /**
     * Lists the package of every activity that handles HOME, so a package with several home
     * activities appears more than once.
     */
    public static List<String> getHomeScreenPackages(Context context) {
        List<String> stringList = new ArrayList<>();
        final PackageManager packageManager = context.getPackageManager();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_HOME);

        final List<ResolveInfo> homeScreens = packageManager.queryIntentActivities(mainIntent, 0);
        for (ResolveInfo resolveInfo : homeScreens) {
            stringList.add(resolveInfo.activityInfo.packageName);
        }
        return stringList;
    }

    /**
     * Collects the field named tag from each object. A missing field or a non-object element is
     * logged and skipped; a value of a type other than type makes cast throw ClassCastException,
     * which is not caught here.
     */
    public static <T> List<T> getListFromJsonArray(Class<T> type, JSONArray jsonArray, String tag) {
        List<T> tagList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                tagList.add(type.cast(jsonArray.getJSONObject(i).get(tag)));
            } catch (JSONException e) {
                AppLog.errorTrace("Util", "getListFromJsonArrayByTag JSONException", e);
            }
        }
        return tagList;
    }

    /**
     * Outside debug mode the URL comes from settings and stays null until registration stores it,
     * so callers must handle null.
     */
    public static String getServerUrl(Context context) {
        String serverUrl;
        if (debugConfig.isEnabled()) {
            serverUrl = "http://192.168.1.150:3000";
        } else {
            serverUrl = getSettingsStore(context).getServerUrl();
            if (serverUrl == null) {
                AppLog.warn("Util", "server url is null, wait for registration");
            }
        }
        return serverUrl;
    }

    /**
     * Uses the first activity that answers the system settings action, or an empty string when
     * none does.
     */
    public static String getSettingsPackageName(Context context){
        String settingsPackageName = "";
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        List<ResolveInfo> list = context.getPackageManager()
                .queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY );
        if( list != null && list.size() != 0)
        {
            settingsPackageName = list.get(0).activityInfo.packageName;
        }
        return settingsPackageName;
    }

    /**
     * True only when all six privileged permissions are granted to the caller or to this app;
     * getDeviceManagementMode and createManagedConfig both branch on this result.
     */
    public static boolean hasAdminPermissions(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.REBOOT) == PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.INSTALL_PACKAGES) == PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.DELETE_PACKAGES) == PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission("android.permission.MANAGE_USB") == PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission("android.permission.CHANGE_COMPONENT_ENABLED_STATE") == PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the item records a process id equal to this process's pid; an item with no id
     * counts as coming from another process.
     */
    public static boolean isOwnProcess(QueueItem item){
        return ((item.getProcessId() != null) && item.getProcessId().intValue() == Util.getProcessId());
    }

    /**
     * Any value other than "0" in the secure setting counts as enabled, and a missing setting
     * counts as disabled.
     */
    public static boolean isMockLocationEnabled(Context context) {
        String mockLocation = Settings.Secure.getString(context.getContentResolver(), "mock_location");
        return mockLocation != null && !mockLocation.equals("0");
    }

    /**
     * Knox-managed counts as managed except on a work profile that is not company owned; a
     * NullPointerException from KnoxManager gives false.
     */
    public static boolean isManagedDevice(Context context){
        boolean managedDevice = false;
        try {
            if (Util.getProfileStore(context).isKnoxManaged()) {
                if (Util.isWorkProfile(context) && !Util.isCompanyOwnedWorkProfile(context)) {
                    return false;
                } else {
                    managedDevice = true;
                }
            }
        } catch (NullPointerException e) {
            return managedDevice;
        }
        return managedDevice;
    }

    public static boolean isValidUrl(String serverUrl) {
        return URLUtil.isValidUrl(serverUrl);
    }

    public static void setManagedMode(boolean managedMode) {
        Util.managedMode = managedMode;
    }

    public static void setKioskMode(boolean kioskMode) {
        Util.kioskMode = kioskMode;
    }

    /**
     * Posts the toast to the main looper, so this can be called from any thread.
     */
    public static void showToast(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Cancels AppBlockService's periodic block check; AppBlockController calls this before
     * stopping the service.
     */
    public static void stopAppBlocking() {
        AppBlockService.cancelBlockCheck();
    }

    public static void stopSingleAppService() {
        SingleAppService.cancelCheck();
    }

    public static boolean isManagedMode() {
        return managedMode;
    }

    public static String getMimeType(String url) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String extension = Util.getLastPackageSegment(url);
        return mime.getMimeTypeFromExtension(extension);
    }

    /**
     * On N and later a fixed flags value is used for install lookups; earlier releases use
     * GET_META_DATA.
     */
    public static int getInstalledQueryFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return 41600;
        }
        return PackageManager.GET_META_DATA;
    }

    public static boolean isKioskMode() {
        return kioskMode;
    }

    /**
     * Returns the static settingsStore when it is set; otherwise a new PrefManager is built on
     * each call and is not stored.
     */
    private static PrefManager getSettingsStore(Context context) {
        PrefManager prefMng = settingsStore;
        return prefMng != null ? prefMng : new PrefManager(context);
    }

    public static int getProcessId() {
        return android.os.Process.myPid();
    }

    public static int getResourceId(Context context, String name, String defType) {
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    /**
     * Returns the static profileStore when it is set; otherwise a new KnoxManager is built on each
     * call and is not stored.
     */
    private static KnoxManager getProfileStore(Context context) {
        KnoxManager profileStoreMng = profileStore;
        return profileStoreMng != null ? profileStoreMng : new KnoxManager(context);
    }

    /**
     * Returns an empty string when KnoxManager throws NullPointerException or the method it calls
     * is missing at run time (NoSuchMethodError).
     */
    public static String getProfileValue(Context context){
        String profileValue = "";
        try {
            KnoxManager profileStore = getProfileStore(context);
            profileValue = profileStore.getProfileValue();
        } catch(NullPointerException ne){
            return profileValue;
        } catch (NoSuchMethodError nme) {
            return profileValue;
        }
        return profileValue;
    }

    /**
     * Returns null without the admin permissions, so callers must check the result before using
     * it.
     */
    public static SystemDeviceManager createManagedConfig(Context context){
        if(hasAdminPermissions(context)){
            SystemDeviceManager config = new SystemDeviceManager(context);
            return config;
        }
        else{
            return null;
        }
    }

    public static boolean isPreferencesMigrated() {
        return preferencesMigrated;
    }

    public static void setPreferencesMigrated(boolean migrated) {
        preferencesMigrated = migrated;
    }

    public static boolean isMigrationDisabled() {
        return migrationDisabled;
    }

    /**
     * Queue databases live beside the preferences, in device protected storage.
     */
    public static Context getDatabaseContext(Context context) {
        return getDeviceProtectedContext(context);
    }

    public static boolean isManagedProfile(Context context) {
        return isWorkProfile(context);
    }

    public static boolean isOrganizationOwnedProfile(Context context) {
        return isCompanyOwnedWorkProfile(context);
    }

    /**
     * On a company-owned work profile the organization also manages the personal (parent) side.
     */
    public static boolean isPersonalProfileManaged(Context context) {
        return isCompanyOwnedWorkProfile(context);
    }

    /**
     * Knox is used directly when the device is managed through a Knox licence; a missing Knox
     * answer (NullPointerException) counts as no Knox.
     */
    public static boolean isSamsungKnox(Context context) {
        try {
            return getProfileStore(context).isKnoxManaged();
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Knox through the Samsung add-on package of the main agent.
     */
    public static boolean isKnoxAddon(Context context) {
        return isSamsungVariant(context) && isSamsungKnox(context);
    }

    public static boolean isSystemApp(Context context) {
        // Checks the system flag on this app's own ApplicationInfo, not on any other package.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Apps can be enabled and disabled by an owner, or with the system permission for it.
     */
    public static boolean canManageApps(Context context) {
        return isDeviceOwner(context) || isProfileOwner(context)
                || context.checkCallingOrSelfPermission("android.permission.CHANGE_COMPONENT_ENABLED_STATE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Knox devices reset the password through Knox, so no reset password token is registered.
     */
    public static boolean isResetTokenExcluded(Context context) {
        return isSamsungKnox(context);
    }

    public static void reportException(Exception e, Context context) {
        reportExceptionToAcra(e, context);
    }

    /**
     * Both wrappers go through the daily per-trace filter in shouldReportException; here the
     * message is sent as key_0.
     */
    public static void reportExceptionWithMessage(Exception e, Context context, String message) {
        reportExceptionToAcra(e, context, message);
    }

    /**
     * Stores whether the policy allows the always running service, under the setting
     * PrefManager.isAlwaysRunningEnabled reads; the availability checker then starts or stops
     * the service to match it.
     */
    public static void setAlwaysRunningService(Context context, boolean enabled) {
        // commit writes synchronously, so the value is stored before this method returns.
        getSettingsStore(context).getPrefs().edit().putBoolean("always_running_enabled", enabled).commit();
    }

    /**
     * The background components (always running service, availability checker) run only on a
     * locked-down device.
     */
    public static void setLockedDown(Context context, boolean lockedDown) {
        setComponentsEnabled(context, lockedDown);
    }

    /**
     * From O on a background app may not start a plain service; then it is started as a
     * foreground service.
     */
    public static void startServiceCompat(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            // Before O the IllegalStateException is rethrown to the caller.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                throw e;
            }
        }
    }
}
