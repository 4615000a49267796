/*
 * Provides device-level helpers for the management agent, all built on one device-protected
 * Context. They cover device and SIM identifiers, JWT token choice, logout and work-account
 * handling, kiosk lock-task settings, log uploads, notifications and system settings screens. Most
 * methods create the PrefManager and other collaborators on first use and keep them in fields, so
 * one instance reuses them across calls; cachedSerialNumber and callStateListener are static and
 * shared by every instance. Server calls run through EnrollmentClient callbacks or on new
 * background threads, and their outcome is written back into preferences. logout chains many of
 * these steps in a fixed order and ends by forcing a new login.
 */
package com.lannomex.android.bormdm.app;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.lannomex.android.bormdm.app.activities.DashboardActivity;
import com.lannomex.android.bormdm.app.activities.DpcLoginActivity;
import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;
import com.lannomex.android.bormdm.app.activities.FinalizeActivity;
import com.lannomex.android.bormdm.app.activities.PermissionsActivity;
import com.lannomex.android.bormdm.app.activities.QuickSupportSharingActivity;
import app.callsync.CertificateStore;
import app.devicepolicy.DeviceManager;
import app.devicepolicy.SamsungDeviceManager;
import app.devicestate.DeviceStateReporter;
import app.devicestate.LogSendTask;
import app.devicestate.LogWriter;
import email.BaseEmailManager;
import enrollment.DisplayPair;
import enrollment.EnrollmentClient;
import com.lannomex.android.bormdm.app.enrollment.GcmRegIdUpdateRequest;
import com.lannomex.android.bormdm.app.enrollment.GooglePlayDeviceIdUpdateRequest;
import com.lannomex.android.bormdm.app.enrollment.MigrateServerRequest;
import app.event.LogOutSuccessEvent;
import filesend.QueueFileSender;
import location.DebugLogCollector;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import app.network.NetworkTimeClient;
import app.network.SyncManager;
import app.phonecontrol.CallStateListener;
import app.policy.AppManager;
import com.lannomex.android.bormdm.app.policy.Policy;
import app.policy2.PolicyManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.handlers.CollectDebugLogsHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.WipeAgentDataHandler;
import app.queue.QueueStore;
import com.lannomex.android.bormdm.app.services.AlwaysRunningService;
import com.deskcenter.mobile.R;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AdminTimestampStore {
	/**
	 * Static, so every instance shares one cached value. getDeviceSerial fills it on first use,
	 * but resets it to null when getDeviceId returns an empty string, so a later call tries again.
	 */
	private static String cachedSerialNumber;
    /**
     * Static so repeated startCallListener calls, even from new instances, re-register the same
     * listener object instead of adding a second one.
     */
    private static CallStateListener callStateListener;
    /**
     * Models for which getDeviceIdentifier reads the serial from system properties when the agent
     * is device owner or runs in a work profile.
     */
    private final List<String> unsupportedModels;
    /**
     * initHelpers creates kioskManager, deviceManager, preferences, sessionManager and apiClient
     * on demand. The other helper fields below are created lazily by the methods that use them.
     */
    private BaseEmailManager kioskManager;
    private PolicyManager deviceManager;
    /**
     * Cached on first read by buildHelpUrl or isTurkishLocale, so this instance does not see a
     * later change of the default locale.
     */
    private String languageCode;
    PrefManager preferences;
    private WipeAgentDataHandler wipeHandler;
    private LogSendTask logUploader;
    private LogWriter logFileManager;
    private DebugLogCollector debugLogCollector;
    private DeviceStateReporter sessionManager;
    private EnrollmentClient apiClient;
    /**
     * Screen size in inches. A negative value means not measured yet, and buildHelpUrl measures it
     * once on first use.
     */
    private double screenDiagonal;
    /**
     * Set only by startCallListener. getCellInfoForSim reads it, so it must run after that
     * assignment.
     */
    TelephonyManager telephonyManager;
    /**
     * Every member works through this context, taken from Util.getDeviceProtectedContext rather
     * than the context passed in.
     */
    final Context context;

    public AdminTimestampStore(Context context) {
        this.unsupportedModels = new ArrayList(Arrays.asList("SM-G390F"));
        this.screenDiagonal = -1.0D;
        this.context = Util.getDeviceProtectedContext(context);
    }

    /**
     * Builds a random numeric id whose form depends on type. 0 gives "WP-" plus 12 digits, 1 gives
     * 15 bare digits and 2 gives "10-" plus 12 digits; any other value gives an empty string
     * because length stays 0. getDeviceId uses type 2, so its result is "10-" followed by 12
     * random digits, 15 characters in all.
     */
    private String generateRandomId(int type) {
        Random random = new Random();
        StringBuilder builder = new StringBuilder();
        byte noDigits = 0;

        byte length;
        if(type == 0) {
            builder.append("WP-");
            length = 12;
        } else if(type == 1) {
            length = 15;
        } else if(type == 2) {
            builder.append("10-");
            length = 12;
        } else {
            length = noDigits;
        }

        // The type parameter is reused as the loop counter, because its value is not needed once
        // length is chosen.
        for(type = 0; type < length; ++type) {
            builder.append(random.nextInt(10));
        }

        return builder.toString();
    }

    /**
     * Fallback path for getInstalledPackageInfos. It lists names through the shell, then queries
     * each package separately, so a package that fails is logged and skipped instead of failing
     * the whole list.
     */
    private List<PackageInfo> getPackageInfosFallback(PackageManager packageManager, int flags) {
        List<String> packageNames = getPackageNamesFromShell();
        List<PackageInfo> packageInfos = new ArrayList();
        Iterator iterator = packageNames.iterator();

        while(iterator.hasNext()) {
            String packageName = (String)iterator.next();

            try {
                packageInfos.add(packageManager.getPackageInfo(packageName, flags));
            } catch (Exception e) {
                AppLogger.exceptionWithStack("AndroidHelper", "Exception at getAllPackageInfoFallbackMethod for " + packageName, e);
            }
        }

        return packageInfos;
    }

    // Lists the installed packages through the "pm" shell command
    private List<String> getPackageNamesFromShell() {
        ArrayList packageNames = new ArrayList();
        BufferedReader bufferedReader = null;

        List result;
        try {
            Process process = Runtime.getRuntime().exec("pm list packages");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            while((line = bufferedReader.readLine()) != null) {
                // Each output line has the form "package:name" and the text after the first colon
                // is kept. A line without a colon is kept whole, because indexOf returns -1 and
                // the substring starts at 0.
                packageNames.add(line.substring(line.indexOf(':') + 1));
            }

            // Waits for the process to exit only after its output has been read to the end, so the
            // list is complete when it is returned.
            process.waitFor();
            result = packageNames;
        } catch (Exception e) {
            AppLogger.errorWithException("AndroidHelper", "Exception at getAllPackageNamesFallbackMethod", e);
            // On any exception the names read so far are returned, which may be an empty list; the
            // finally block still closes the reader.
            return packageNames;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException closeException) {
                    AppLogger.errorWithException("AndroidHelper", "IOException at getAllPackageNamesFallbackMethod", closeException);
                }
            }
        }

        return result;
    }

    /**
     * Asks PackageManager for application entries and keeps only their package names. Exceptions
     * propagate so that getInstalledPackageNamesSafe can switch to the shell listing.
     */
    private List<String> getInstalledPackageNames(boolean includeUserApps) throws Exception {
        int flags = PackageManager.GET_META_DATA;
        // With includeUserApps the flags also match uninstalled-but-kept, disabled and
        // disabled-until-used packages, so the list is wider than with GET_META_DATA alone.
        if (includeUserApps) {
            flags |= PackageManager.GET_UNINSTALLED_PACKAGES;
            flags |= PackageManager.GET_DISABLED_COMPONENTS;
            flags |= PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS;
        }
        List<ApplicationInfo> installedApplications = context.getPackageManager().getInstalledApplications(flags);

        ArrayList<String> packageNames = new ArrayList<>();
        for (ApplicationInfo info : installedApplications) {
            packageNames.add(info.packageName);
        }

        return packageNames;
    }

    /**
     * Web fallback used by openAppPage when no app handles the market intent. An
     * ActivityNotFoundException here is only logged.
     */
    private void openPlayStorePage(String packageName) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("http://play.google.com/store/apps/details?id=");
            stringBuilder.append(packageName);
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(stringBuilder.toString()));
            // FLAG_ACTIVITY_NEW_TASK is needed because the context here may
            // not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.error("AndroidHelper", "ActivityNotFoundException in openBrowserForPackage: " + e.getMessage());
        }

    }

    /**
     * Reads "email" and "phoneNumber" from the response JSON. optString yields an empty string for
     * a missing key, and malformed JSON leaves the result null.
     */
    private DisplayPair parseContactInfo(String response) {
        DisplayPair contactInfo = null;

        try {
            JSONObject object = new JSONObject(response);
            String mail = object.optString("email");
            String number = object.optString("phoneNumber");
            contactInfo = new DisplayPair(mail, number);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return contactInfo;
    }

    /**
     * Creates each helper only while its field is still null, so repeated calls are cheap. logout
     * and sendLogoutRequest call it before they use these fields.
     */
    private void initHelpers() {
        if(preferences == null) {
            preferences = new PrefManager(context);
        }

        if(deviceManager == null) {
            deviceManager = new PolicyManager(context);
        }

        if(kioskManager == null) {
            kioskManager = DeviceManagerFactory.getInstance().createEmailManager(context);
        }

        if(sessionManager == null) {
            sessionManager= DeviceManagerFactory.getInstance().createAppManager(this.context);
        }

        if(apiClient == null) {
            apiClient = new EnrollmentClient(context);
        }

    }

    private int getGsmMnc(CellIdentityGsm cellIdentityGsm) {
        // On Android Q and later the MNC arrives as a string and is parsed, so "01" becomes 1 and
        // matches the integer older releases return. parseInt throws NumberFormatException on a
        // null or non-numeric string.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q?Integer.parseInt(cellIdentityGsm.getMncString()):cellIdentityGsm.getMnc();
    }

    private int getLteMnc(CellIdentityLte cellIdentityLte) {
        // LTE cells follow the same rule as getGsmMnc.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q?Integer.parseInt(cellIdentityLte.getMncString()):cellIdentityLte.getMnc();
    }

    private int getWcdmaMnc(CellIdentityWcdma cellIdentityWcdma) {
        // WCDMA cells follow the same rule as getGsmMnc.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q?Integer.parseInt(cellIdentityWcdma.getMncString()):cellIdentityWcdma.getMnc();
    }

    // Replaces the "Z" designator with the offset written as +HH:mm or -HH:mm
    private String formatUtcOffset(String date, Context context) {
        String localeName = context.getResources().getConfiguration().locale.toString();
        // The offset in whole minutes comes from the TimeZone looked up by the locale string. It
        // is taken at the current instant, so any daylight saving in effect now is included.
        int offsetMinutes = TimeZone.getTimeZone(localeName).getOffset(System.currentTimeMillis()) / 60000;
        String offset;
        int absoluteOffset;
        int minutes;
        // Negative offsets are made positive first, so the division and remainder work on positive
        // numbers. For example, -270 gives 270, 270 / 60 = 4 and 270 % 60 = 30, which produces
        // "-04:30"; 180 gives "+03:00".
        if(offsetMinutes < 0) {
            absoluteOffset = offsetMinutes * -1;
            minutes = absoluteOffset % 60;
            if(minutes == 0 ) {
                offset = "-" + String.format("%02d", new Object[]{Integer.valueOf(absoluteOffset / 60)}) + ":00";
            } else {
                offset = "-" + String.format("%02d", new Object[]{Integer.valueOf(absoluteOffset / 60)}) + ":" + String.format("%02d", new Object[]{Integer.valueOf(minutes)});
            }
        } else {
            minutes = offsetMinutes % 60;
            if(minutes == 0) {
                offset = "+" + String.format("%02d", new Object[]{Integer.valueOf(offsetMinutes / 60)}) + ":00";
            } else {
                offset = "+" + String.format("%02d", new Object[]{Integer.valueOf(offsetMinutes / 60)}) + ":" + String.format("%02d", new Object[]{Integer.valueOf(minutes)});
            }
        }

        // replace changes every "Z" in the string, not only a trailing one.
        return date.replace("Z", offset);
    }

    /**
     * Joins the server URL, a language folder and a page name. For example, language "de", no PDF
     * and a 7.0-inch screen give server + "/doc/android/phone/de/combined.html". Any language
     * other than de or tr falls back to "en/".
     */
    private String buildHelpUrl(Activity activity, boolean isPdf) {
        if(this.screenDiagonal < 0.0D) {
            this.screenDiagonal = this.getScreenDiagonal(activity);
        }

        if(this.languageCode == null) {
            this.languageCode = Locale.getDefault().getLanguage();
        }

        String baseUrl = this.getServerUrl(activity) + "/doc/android/phone/";
        String path = "en/";

        String url;
        if("de".equals(this.languageCode)) {
            path = "de/";
        } else if("tr".equals(this.languageCode)) {
            path = "tr/";
        }
        url = baseUrl + path;
        if(isPdf) {
            // The PDF file name follows the running package name, so the two package names get
            // different manuals.
            if(context.getPackageName().equals("com.deskcenter.mobile")) {
                url += "deskcenter.pdf";
            } else url += "mobivisor.pdf";
        } else {
            String page = "index.html";
            // Screens of 6 inches or more get the combined page; smaller ones get the index page.
            if(this.screenDiagonal >= 6.0D) {
                page = "combined.html";
            }
            url += page;
        }
        return url;
    }

    /**
     * Computes the diagonal in inches from pixels divided by dpi on each axis. For example, 1080
     * px at 400 dpi is 2.7 in and 1920 px at 400 dpi is 4.8 in, so sqrt(7.29 + 23.04) ≈ 5.51,
     * below the 6-inch threshold in buildHelpUrl.
     */
    private double getScreenDiagonal(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        double screenDiagonal = Math.sqrt(Math.pow(metrics.widthPixels / metrics.xdpi, 2.0D) + Math.pow(metrics.heightPixels / metrics.ydpi, 2.0D));
        return screenDiagonal;
    }

    /**
     * Reads the serial through the hidden android.os.SystemProperties class by reflection. It
     * tries three property keys in order, stops at the first non-empty value and finally falls
     * back to getSerialNumber. Passing the class as receiver works because get is static. A
     * reflection failure is logged, and an empty result is returned as null.
     */
    private String getSerialFromSystemProperties() {
        String serialNumber = null;

        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getMethod("get", String.class);
            serialNumber = (String)getMethod.invoke(systemPropertiesClass, "ril.serialnumber");
            if(serialNumber == null || serialNumber.equals("")) {
                serialNumber = (String)getMethod.invoke(systemPropertiesClass, "ro.serialno");
            }

            if(serialNumber == null || serialNumber.equals("")) {
                serialNumber = (String)getMethod.invoke(systemPropertiesClass, "sys.serialnumber");
            }

            if(serialNumber == null || serialNumber.equals("")) {
                serialNumber = this.getSerialNumber();
            }
        } catch (Exception exception) {
            AppLogger.error("AndroidHelper", "getSerialNumberFromNotSupportedDevices: " + exception.getMessage());
        }

        return serialNumber != null && !serialNumber.equals("") ? serialNumber : null;
    }

    /**
     * Falls back to a fixed help host when Util has no server URL stored.
     */
    private String getServerUrl(Activity activity) {
        String serverUrl = Util.getServerUrl(activity);
        if(serverUrl == null) {
            AppLogger.info("AndroidHelper", "Server url is null for help menu, so use the default one");
            serverUrl = "https://help.example";
        }

        return serverUrl;
    }

    /**
     * Picks the cell whose MNC matches the MNC of the active subscription in the given SIM slot.
     * It needs telephonyManager, which startCallListener sets just before calling it. If no
     * subscription sits in the slot, current stays null and getMncForSubscription throws; the
     * general catch in startCallListener logs that.
     */
    private CellInfo getCellInfoForSim(int simSlotIndex) {
        ArrayList cellInfoList = new ArrayList(this.telephonyManager.getAllCellInfo());
        List subscriptionInfos = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
        SubscriptionInfo current = null;

        int index;
        for(index = 0; index < subscriptionInfos.size(); ++index) {
            SubscriptionInfo subscriptionInfo = (SubscriptionInfo)subscriptionInfos.get(index);
            if(subscriptionInfo.getSimSlotIndex() == simSlotIndex) {
                current = subscriptionInfo;
                break;
            }
        }

        int mnc = this.getMncForSubscription(current);
        CellInfo cellInfo1 = null;
        index = 0;
        // Scans every cell without breaking, so when several cells match, the last one wins. A
        // cell of another type keeps the mnc left by the previous cell.
        while(index < cellInfoList.size()) {
            CellInfo currentCellInfo = (CellInfo)cellInfoList.get(index);
            if(currentCellInfo instanceof CellInfoGsm) {
                mnc = this.getGsmMnc(((CellInfoGsm)currentCellInfo).getCellIdentity());
            } else if(currentCellInfo instanceof CellInfoWcdma) {
                mnc = this.getWcdmaMnc(((CellInfoWcdma)currentCellInfo).getCellIdentity());
            } else if(currentCellInfo instanceof CellInfoLte) {
                mnc = this.getLteMnc(((CellInfoLte)currentCellInfo).getCellIdentity());
            }

            if(mnc == this.getMncForSubscription(current)) {
                cellInfo1 = currentCellInfo;
            }

            ++index;
        }

        return cellInfo1;
    }

    private int getMncForSubscription(SubscriptionInfo subscriptionInfo) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q?Integer.parseInt(subscriptionInfo.getMncString()):subscriptionInfo.getMnc();
    }

    /**
     * Returns the package with the latest lastTimeUsed among daily usage stats from the last
     * 1,000,000 ms, about 16.7 minutes. It needs usage access, which displayUsageAccessForm opens.
     * With no stats, the single array element is null.
     */
    private String[] getTopPackageFromUsageStats() {
        String packageName = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            UsageStatsManager usageStatsManager = (UsageStatsManager)context.getSystemService("usagestats");
            long curTime = System.currentTimeMillis();
            List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, curTime - 1000000L, curTime);
            if(usageStatsList != null && !usageStatsList.isEmpty()) {
                SortedMap usageStatsSortedMap = new TreeMap();
                Iterator iterator = usageStatsList.iterator();

                while(iterator.hasNext()) {
                    UsageStats usageStats = (UsageStats)iterator.next();
                    // The TreeMap is keyed by time and sorts ascending, so lastKey is the most
                    // recent use. Two packages with the same time overwrite each other.
                    usageStatsSortedMap.put(Long.valueOf(usageStats.getLastTimeUsed()), usageStats);
                }

                if(!usageStatsSortedMap.isEmpty()) {
                    packageName = ((UsageStats)usageStatsSortedMap.get(usageStatsSortedMap.lastKey())).getPackageName();
                }
            }
        }

        return new String[]{packageName};
    }

    /**
     * Starts debug log collection with the given extras, but only when location tracking is
     * enabled in preferences.
     */
    private void triggerLogCollection(Bundle extras) {
        if(preferences == null) {
            preferences = new PrefManager(context);
        }

        if(debugLogCollector == null) {
            debugLogCollector = new DebugLogCollector(context);
        }

        if(preferences.isLocationTrackingEnabled()) {
            debugLogCollector.collectWithExtras(extras);
        }

    }

    /**
     * Used below Lollipop. get(0) throws if the task list is empty.
     */
    private String[] getTopPackageFromTasks(ActivityManager activityManager) {
        return new String[]{activityManager.getRunningTasks(1).get(0).topActivity.getPackageName()};
    }

    /**
     * showSync sets the "show_sync" action and otherwise "start_service"; the service is started
     * through the foreground-compatible helper.
     */
    private void startAlwaysRunningService(boolean showSync) {
        Intent intent = new Intent(context, AlwaysRunningService.class);
        if(showSync) {
            intent.setAction("show_sync");
        } else {
            intent.setAction("start_service");
        }

        Util.startForegroundServiceCompat(context, intent);
    }

    /**
     * Forces enrollment only while the screen is interactive.
     */
    public void checkScreenAndEnroll() {
        if(this.isScreenOn()) {
            this.forceEnrollmentActivity();
        }
    }

    /**
     * Used on API 21 and 22. It finds the first foreground process with importance reason code 0
     * whose hidden processState field, read by reflection, equals 2, and returns that process's
     * package list. It returns null when no process matches or the field cannot be read.
     */
    private String[] getTopPackageFromProcesses(ActivityManager activityManager) {
        ActivityManager.RunningAppProcessInfo topAppProcess = null;
        Field processStateField = null;

        try {
            processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (Exception e) {
            AppLogger.error("AndroidHelper", "Exception in getTopTaskLollipop");
        }

        List processIdList = activityManager.getRunningAppProcesses();
        if(processIdList != null) {
            Iterator iterator = processIdList.iterator();

            while(iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo processIdInfo = (ActivityManager.RunningAppProcessInfo)iterator.next();
                if(processIdInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processIdInfo.importanceReasonCode == 0) {
                    Integer val;
                    if(processStateField != null) {
                        try {
                            val = Integer.valueOf(processStateField.getInt(processIdInfo));
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                            val = null;
                        }
                    } else {
                        val = null;
                    }

                    if(val != null && val.intValue() == 2) {
                        topAppProcess = processIdInfo;
                        break;
                    }
                }
            }
        }

        return topAppProcess == null?null:topAppProcess.pkgList;
    }

    /**
     * Synchronized so concurrent callers cannot launch EnrollmentActivity at the same moment. It
     * proceeds only when the lock task state is "-1" and the current activity is neither excluded
     * nor already EnrollmentActivity. A null current activity passes both checks.
     */
    public synchronized void forceEnrollmentActivity() {
        if(this.preferences == null) {
            this.preferences = new PrefManager(this.context);
        }
        if (!this.preferences.getLockTaskState().equals("-1")) {
            return;
        }

        Activity activity = ((BorSecureApp) this.context.getApplicationContext()).getCurrentActivity();
        if (this.isExcludedActivity(activity)) {
            return;
        }

        if (activity != null && activity instanceof EnrollmentActivity) {
            return;
        }

        AppLogger.notice("AndroidHelper", "Enrollment Activity force open");
        // Lock task features are cleared before the launch. Devices without support only log this
        // and still launch the activity.
        try {
            DeviceManager deviceManager = DeviceManagerFactory.getInstance().createDeviceManager(context);
            deviceManager.setLockTaskFeatures(DevicePolicyManager.LOCK_TASK_FEATURE_NONE);
        } catch (NotSupportedException ignore) {
            AppLogger.notice("AndroidHelper", "LockTaskFeature Not Supported");
        }

        Intent launchIntent = new Intent(this.context, EnrollmentActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(launchIntent);
    }

    /**
     * Logs out in a fixed order. With clearPolicies false, the queued policies are saved here and
     * pushed back after the reset. With resetToken, logs are sent, the thread sleeps 4 s, the JWT
     * is copied to the temp token before user data is cleared, and the server logout runs
     * asynchronously; its success clears that temp token.
     */
    public void logout(boolean keepLogs, boolean clearPolicies, boolean resetToken) {
        initHelpers();
        List savedItems = new ArrayList();
        if(clearPolicies) {
            deviceManager.clearPolicies();
        } else {
            savedItems = (new QueueStore(context)).policyQueue().getAllQueuedItems();
        }

        long logoutTime;
        if(resetToken) {
            logoutTime = (new Date()).getTime();
            this.checkLogSendTimeBased(context, logoutTime);
            Util.sleepSafely(4000L);
            preferences.setTempJwtToken(this.getJwtToken());
            this.sendLogoutRequest();
        }

        // registerWorkAccount(false) only schedules work account removal 1 s later on the main
        // looper; logout does not wait for it.
        if(Util.isDeviceOwner(context) || Util.isWorkProfile(context)) {
            this.registerWorkAccount(false);
        }
        // setUsername records the logout in sessionManager. It must run before clearPreferencesFor
        // and resetUserData, which drop the user name.
        this.setUsername(preferences.getUserName());
        String userName = preferences.getUserName();
        preferences.clearPreferencesFor(userName);
        preferences.resetUserData();
        preferences.setSamsungFeaturesTryCount(0);
        if(!keepLogs) {
            LogWriter.reset(context);
        }

        sendLogoutBroadcast();
        kioskManager.clearEmailAccounts();
        deleteLogFiles();
        // clearQueue followed by pushItem restores the saved policies in the order they were read,
        // so queued policies survive the logout.
        if(!clearPolicies) {
            QueueDatabase<Policy> savedPolicyQueue = (new QueueStore(context)).policyQueue();
            savedPolicyQueue.clearQueue();
            Iterator iterator = savedItems.iterator();

            while(iterator.hasNext()) {
                Policy savedPolicy = (Policy)iterator.next();
                savedPolicyQueue.pushItem(savedPolicy);
            }
        }

        // Ends by forcing the login state and broadcasting a login event with an empty user name.
        deviceManager.applyForceLogin();
        sendLoginBroadcast(context, "");
    }

	/**
	 * Enrolled here means only the parent-device-owner flag in preferences.
	 */
	public boolean isEnrolled() {
        if(preferences == null) {
            preferences = new PrefManager(context);
        }

        return preferences.isParentDeviceOwner();
    }

    public boolean isServiceRunning(Class<?> serviceClass) {
        // Integer.MAX_VALUE lists all running services. The loop returns
        // true on the first class-name match.
        Iterator iterator = ((ActivityManager)context.getSystemService("activity")).getRunningServices(Integer.MAX_VALUE).iterator();

        ActivityManager.RunningServiceInfo serviceInfo;
        do {
            if(!iterator.hasNext()) {
                return false;
            }
             serviceInfo = (ActivityManager.RunningServiceInfo)iterator.next();
        } while(!serviceClass.getName().equals(serviceInfo.service.getClassName()));

        return true;
    }

    /**
     * Tries the normal PackageManager query first. On any exception it switches to the per-package
     * shell fallback of a fresh instance.
     */
    public List<PackageInfo> getInstalledPackageInfos(PackageManager packageManager, int flags) {
        try {
            return getInstalledPackages(packageManager, flags);
        } catch (Exception e) {
            return (new AdminTimestampStore(context)).getPackageInfosFallback(packageManager, flags);
        }
    }

    /**
     * A network that is still connecting also counts as available.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Same pattern for names only: any exception returns the shell listing, which may be empty.
     */
    public List<String> getInstalledPackageNamesSafe(boolean includeUserApps) {
        try {
            return getInstalledPackageNames(includeUserApps);
        } catch (Exception e) {
            return getPackageNamesFromShell();
        }
    }

    /**
     * Uses isInteractive from API 20 and isScreenOn before that. A missing PowerManager counts as
     * screen off.
     */
    public boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return powerManager.isInteractive();
        } else {
            return powerManager.isScreenOn();
        }
    }

    /**
     * True only when the stored zero-touch JSON holds both a non-empty custom server URL and a
     * non-empty enroll token. Malformed JSON gives false.
     */
    public boolean isZeroTouchEnrollment() {
        if(this.preferences == null) {
            this.preferences = new PrefManager(this.context);
        }

        String zeroTouchCustomData = this.preferences.getZeroTouchCustomData();

        try {
            JSONObject dataObject = new JSONObject(zeroTouchCustomData);
            String zeroTouchCustomServerUrl = dataObject.optString("EMM.android.mdm.app.zeroTouch.custom.serverUrl", "");
            String zeroTouchCustomEnrollToken = dataObject.optString("EMM.android.mdm.app.zeroTouch.custom.enrollToken", "");
            return !zeroTouchCustomServerUrl.isEmpty() && !zeroTouchCustomEnrollToken.isEmpty();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The device manager turns the "allowedApps" array into package names. If the key is absent or
     * the result is empty, the agent's own package is added, so the list is never empty.
     */
    public ArrayList<String> getAllowedApps(JSONObject kioskData) throws JSONException {
        ArrayList<String> allowedApps = new ArrayList<>();
        if (kioskData.has("allowedApps")) {
            JSONArray appsArray = kioskData.getJSONArray("allowedApps");
            DeviceManager deviceManager = DeviceManagerFactory.getInstance().createDeviceManager(context);
            allowedApps.addAll(deviceManager.getAllowedApps(appsArray));
        }

        if (allowedApps.isEmpty()) {
            allowedApps.add(this.context.getPackageName());
        }
        return allowedApps;
    }

    /**
     * Runs asynchronously. Success clears the temp JWT that logout stored and posts
     * LogOutSuccessEvent. Failure is only logged by kind, so the temp token stays.
     */
    public void sendLogoutRequest() {
        this.initHelpers();
        apiClient.logout(new Callback<RestResult>() {
            @Override
            public void success(RestResult apiResponse, Response response) {
                AppLogger.notice("AndroidHelper", "logout success, result=" + apiResponse);
                AdminTimestampStore.this.preferences.setTempJwtToken("");
                EventBus.getDefault().post(new LogOutSuccessEvent(true));
            }

            @Override
            public void failure(RetrofitError error) {
                AppLogger.warning("AndroidHelper", "logout error, error=" + error);
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    AppLogger.warning("AndroidHelper", "logout network error");
                } else if (error.getResponse() != null) {
                    AppLogger.warning("AndroidHelper", "logout statusCode=" + error.getResponse().getStatus());
                } else {
                    AppLogger.warning("AndroidHelper", "logout error=" + error.getMessage());
                }
            }
        });
    }

    /**
     * The agent's own package is always installed, so NameNotFoundException is rethrown as a
     * RuntimeException rather than returned.
     */
    public int getVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns null when IdEncoder fails with an encoding or JSON error.
     */
    public String encodeIdentifier(String str) {
        String encode = null;
        IdEncoder encoder = new IdEncoder(str);

        try {
            encode = encoder.encode();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return encode;
    }

    public String getVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns null for a package that is not installed.
     */
    public String getAppLabel(String packageName) {
        PackageManager packageManager = this.context.getPackageManager();

        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            return packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Shows a progress dialog and fetches contact information from the server. Both callbacks then
     * show an alert and dismiss the progress dialog.
     */
    public void showContactInfo(Context editContent) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(editContent);
        final ProgressDialog progressDialog = ProgressDialog.show(editContent, "", editContent.getString(R.string.location_progress_dialog_title), true);
        progressDialog.show();
        (new EnrollmentClient(editContent)).getContactInformation(new Callback<RestResult>() {
            @Override
            public void success(RestResult apiResponse, Response response) {
                // parseContactInfo can return null on bad JSON, in which case empty values are
                // shown.
                DisplayPair contactInfo = AdminTimestampStore.this.parseContactInfo(apiResponse.getData());
                if (contactInfo == null) {
                    contactInfo = new DisplayPair("", "");
                }
                builder.setTitle(R.string.contact_modal_info_title);
                // Missing email or phone values are rendered through getFirstOrDash and
                // getSecondOrDash.
                builder.setMessage("Email: " + contactInfo.getFirstOrDash() + "\n" + editContent.getString(R.string.information_phone_number) + ": " + contactInfo.getSecondOrDash());
                builder.show();
                progressDialog.dismiss();
            }
            public void failure(RetrofitError error) {
                builder.setTitle("Contact Information is not found");
                builder.setMessage("");
                builder.show();
                progressDialog.dismiss();
                AppLogger.errorWithException("AndroidHelper", "failure: ", error);
            }
        });
    }

    /**
     * Returns -1 when the package is not installed, so callers can compare versions without
     * catching.
     */
    public int getApplicationVersionCode(Context context, String packageName)  {
        int versionCode;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, Util.getInstalledQueryFlags());
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.errorWithException("AndroidHelper", "NameNotFoundException in getApplicationVersionCode", e);
            versionCode = -1;
        }

        return versionCode;
    }

    /**
     * Tries the market intent first and falls back to the Play Store web page when no app handles
     * it.
     */
    public void openAppPage(String packageName) {
        try {
            startMarketActivity(packageName);
        } catch (ActivityNotFoundException e) {
            openPlayStorePage(packageName);
        }

    }

    /**
     * Opens the non-PDF help page. If no app can open it, a toast is shown instead.
     */
    public void openHelp(Activity activity) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(this.buildHelpUrl(activity, false)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.error("AndroidHelper", "ActivityNotFoundException for action: android.intent.action.VIEW in openHelp");
            Toast.makeText(this.context, R.string.there_is_no_app_to_open_url, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as openHelp but with the PDF manual URL and its own toast text.
     */
    public void openHelpPdf(Activity activity) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(this.buildHelpUrl(activity, true)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.error("AndroidHelper", "ActivityNotFoundException for action: android.intent.action.VIEW in openHelpPdf");
            Toast.makeText(this.context, R.string.there_is_no_app_to_open_pdf, Toast.LENGTH_SHORT).show();
        }
    }

    public void playNotificationSound() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(2);
            Ringtone r = RingtoneManager.getRingtone(this.context, notification);
            r.play();
        } catch (SecurityException e) {
            AppLogger.warning("AndroidHelper", "SecurityException in playNotificationSound");
        }

    }

    /**
     * On Android O and later the IMEI of the given slot is read; before O the single device id is
     * used. A null result or a SecurityException falls back to getDeviceId, which may return a
     * stored, random or token-derived value.
     */
    @SuppressLint("HardwareIds")
    public String getImei(int slotIndex) {
        String result = null;

        try {
            TelephonyManager telephonyManager = (TelephonyManager)this.context.getSystemService("phone");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                result = telephonyManager.getImei(slotIndex);
            } else {
                result = telephonyManager.getDeviceId();
            }
        } catch (SecurityException e) {
            AppLogger.securityWarning("AndroidHelper", "Security exception while getting current imei: " + e.getMessage());
        }

        return result != null?result:this.getDeviceId();
    }

    /**
     * Formats the current instant with pattern "Z" in the default time zone, then parses sign,
     * hours and minutes. For example, "+0530" gives 5 * 60 + 30 = 330 and "-0800" gives -480. The
     * GMT calendar only supplies the instant.
     */
    public int getTimezoneOffsetMinutes() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        Date currentLocalTime = calendar.getTime();
        SimpleDateFormat date = new SimpleDateFormat("Z", Locale.getDefault());
        String localTime = date.format(currentLocalTime);
        char sign = localTime.charAt(0);
        String hourString = localTime.substring(1, 3);
        String minuteString = localTime.substring(3, 5);
        int offsetMinutes = Integer.parseInt(hourString) * 60 + Integer.parseInt(minuteString);
        if(sign == '-') {
            offsetMinutes *= -1;
        }

        return offsetMinutes;
    }

    /**
     * Rotates the current log so its content is closed into a file before LogSendTask uploads the
     * directory. Each call makes a new task and attaches no listener.
     */
    public void sendLogs(LogWriter logWriter) {
        try {
            logWriter.forceRotate(logWriter.getLogDirectory());
            LogSendTask sender = new LogSendTask(this.context, logWriter.getLogDirectory(), 111);
            sender.start();
        } catch (IOException e) {
            AppLogger.errorWithException("AndroidHelper", "Cannot get logs dir", e);
        }

    }

    /**
     * Schedules WorkAccountRemovalTask to run 1000 ms later on the main looper, and that task
     * removes all work accounts. logoutOnRemove makes the removal handler fetch enterprise
     * credentials afterwards. preferences is created here because the handler reads it.
     */
    public void registerWorkAccount(final boolean logoutOnRemove) {
        if(this.preferences == null) {
            this.preferences = new PrefManager(this.context);
        }

        final ComponentName adminComponent = new ComponentName(this.context, MdmDeviceAdmin.class);
        final AndroidForWorkAccountSupport support = new AndroidForWorkAccountSupport(this.context, adminComponent);
        (new Handler(Looper.getMainLooper())).postDelayed(new WorkAccountRemovalTask(this, adminComponent, support, logoutOnRemove), 1000L);
    }

	/**
	 * Builds the lock task feature mask from kiosk JSON flags. The base is 4 | 16;
	 * allowAndroidOverviewScreen adds 8, allowStatusBar 1, allowNotifications 2 and
	 * allowLockScreen 32. With every flag true the mask is 63, with none it is 20. Throws
	 * NotSupportedException when the device cannot set features.
	 */
	public void applyLockTaskFeatures(JSONObject message) throws NotSupportedException {
        int allowedFeatures = message.optBoolean("allowAndroidOverviewScreen")?4 | 16 | 8:4 | 16;
        if(message.optBoolean("allowStatusBar")) {
            allowedFeatures |= 1;
        }

        if(message.optBoolean("allowNotifications")) {
            allowedFeatures |= 2;
        }

        if(message.optBoolean("allowLockScreen")) {
            allowedFeatures |= 32;
        }

        DeviceManager sensorManager = DeviceManagerFactory.getInstance().createSensorManager(this.context);
        sensorManager.setLockTaskFeatures(allowedFeatures);
    }

    /**
     * Relative paths are appended to the server URL with no separator added, so "/x" gives server
     * + "/x". Anything starting with "http", including "https", is kept as is.
     */
    public String resolveUrl(String url) {
        if(!url.startsWith("http")) {
            url = Util.getServerUrl(this.context) + url;
        }

        return url;
    }

    /**
     * Reuses one LogWriter and one LogSendTask per instance. A listener is attached on each call
     * and removed when the upload completes. Rotating before start puts the current log into the
     * upload. On completion, the file send queue for the current user is processed and current is
     * stored as the last log send time.
     */
    public void checkLogSendTimeBased(final Context context, final long current) {
        try {
            if (logFileManager == null) {
                logFileManager = LogWriter.getInstance(context);
            }

            File logDir = logFileManager.getLogDirectory();
            if (logUploader == null) {
                logUploader = new LogSendTask(context, logDir, 111);
            }

            logUploader.setListener(new LogSendTask.Listener() {
                public void onComplete() {
                    if (AdminTimestampStore.this.preferences == null) {
                        AdminTimestampStore.this.preferences = new PrefManager(context);
                    }

                    QueueFileSender fileSender = QueueFileSender.getInstance(context, AdminTimestampStore.this.preferences.getUserName());
                    fileSender.process();
                    AdminTimestampStore.this.preferences.setLastLogFileSendTime(current);
                    AdminTimestampStore.this.logUploader.setListener(null);
                }
            });
            logFileManager.forceRotate(logDir);
            logUploader.start();
        } catch (IOException e) {
            AppLogger.errorWithException("AndroidHelper", "IOException at checkLogSendTimeBased", e);
        }
    }

    /**
     * Used by startMarketActivity. Starting this intent throws ActivityNotFoundException when no
     * store app handles the market scheme, which openAppPage catches.
     */
    public Intent createMarketIntent(String packageName) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Writes manufacturer API and installed-package details to the log before uploading, so the
     * upload carries them. Any exception is logged and swallowed.
     */
    public void sendInitialLogs() {
        try {
            if(sessionManager == null) {
                sessionManager = DeviceManagerFactory.getInstance().createAppManager(this.context);
            }

            sessionManager.logManufacturerApi();
            sessionManager.logInstalledPackages();
            long now = (new Date()).getTime();
            this.checkLogSendTimeBased(this.context, now);
        } catch (Exception e) {
            AppLogger.error("AndroidHelper", "Unexpected error in sendInitialLogs: " + e.getMessage());
        }

    }

    /**
     * Queries the Google services provider for "android_id", reads column 1 as a decimal number
     * and returns it in hex; for example, "1234567890" becomes "499602d2". A null cursor, an empty
     * result or a non-numeric value all give null; the null cursor case ends in the caught
     * NullPointerException.
     */
    public String getAndroidId() {
        String androidId = null;
        Uri GSF_CONTENT_URI = Uri.parse("content://com.google.android.gsf.gservices");
        String ANDROID_ID_NAME = "android_id";
        String[] params = new String[]{ANDROID_ID_NAME};
        Cursor cursor = this.context.getContentResolver().query(GSF_CONTENT_URI, null, null, params, null);
        if(cursor != null && (!cursor.moveToFirst() || cursor.getColumnCount() < 2)) {
            androidId = null;
        } else {
            try {
                androidId = Long.toHexString(Long.parseLong(cursor.getString(1)));
            } catch (NumberFormatException e) {
                androidId = null;
            } catch (NullPointerException e) {
                androidId = null;
            }
        }

        return androidId;
    }

    /**
     * Only receivers holding the logout permission named here receive this broadcast.
     */
    public void sendLogoutBroadcast() {
        Intent loginInfo = new Intent("bormdm.intent.action.LOGOUT");
        context.sendBroadcast(loginInfo, "com.lannomex.android.bormdm.RECEIVE_LOGOUT_UPDATES");
    }

    /**
     * Runs on a new thread. Only a successful response clears the parent-device-owner flag and the
     * pending migration flag, so a failure leaves both set. Exceptions are logged and reported to
     * ACRA.
     */
    public void sendMigrationRequest(final String deviceId) {
        (new Thread(new Runnable()  {
            public void run() {
                try {
                    PrefManager prefs = new PrefManager(context);
                    EnrollmentClient enrollmentClient = new EnrollmentClient(context, prefs);
                    boolean success = enrollmentClient.migrateServer(new MigrateServerRequest(deviceId));
                    if(success) {
                        AppLogger.info("AndroidHelper", "Migration info is sent to server");
                        prefs.setIsParentDeviceOwner(Boolean.valueOf(false));
                        prefs.setMigrationInfoNeedsToBeSent(false);
                    }
                } catch (Exception e) {
                    AppLogger.errorWithException("AndroidHelper", "sendMigrationRequest.run: ", e);
                    Util.reportExceptionToAcra(e, context);
                }
            }
        })).start();
    }

    /**
     * Returns the stored id when one exists, except on a device owner whose enterprise setup is
     * not finished. Otherwise it reads the IMEI. Above Android P, a null IMEI or a
     * SecurityException yields a random "10-" id. A SecurityException on P or older returns ""
     * without storing anything.
     */
    @SuppressLint("HardwareIds")
    public String getDeviceId() {
        if(this.preferences == null) {
            this.preferences = new PrefManager(this.context);
        }

        String imei = this.preferences.getImei();
        if(imei != null && !imei.equals("") && (!Util.isDeviceOwner(context) || this.preferences.isAndroidEnterpriseEnvSetupCompleted())) {
            return imei;
        } else {
            String result = null;

            try {
                TelephonyManager telephonyManager = (TelephonyManager)this.context.getSystemService("phone");
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    result = telephonyManager.getImei();
                } else {
                    result = telephonyManager.getDeviceId();
                }

                if(result == null && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    result = this.generateRandomId(2);
                }
            } catch (SecurityException e) {
                AppLogger.securityWarning("AndroidHelper", "Security exception while getting imei: " + e.getMessage());
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    return "";
                }

                result = this.generateRandomId(2);
            }

            // A stored JWT overrides the hardware or random value: the user token is encoded
            // first, otherwise the no-user token. Any non-null result is saved as the id for later
            // calls.
            String tokenDeviceId = this.preferences.getJwtToken();
            String tokenNoUserId = this.preferences.getJwtNoUserToken();
            if(tokenDeviceId != null && !tokenDeviceId.isEmpty()) {
                result = this.encodeIdentifier(tokenDeviceId);
            } else if(tokenNoUserId != null && !tokenNoUserId.isEmpty()) {
                result = this.encodeIdentifier(tokenNoUserId);
            }

            if(result != null) {
                this.preferences.setImei(result);
            }

            return result;
        }
    }

    /**
     * Runs on a new thread. Success clears the send-Google-Play-device-id flag; failure leaves it
     * set and reports the exception.
     */
    public void sendGooglePlayDeviceId(final String googlePlayDeviceId) {
        (new Thread(new Runnable()  {
            public void run() {
                try {
                    PrefManager prefs = new PrefManager(context);
                    EnrollmentClient enrollmentClient = new EnrollmentClient(context, prefs);
                    boolean success = enrollmentClient.updateGooglePlayDeviceId(new GooglePlayDeviceIdUpdateRequest(googlePlayDeviceId, prefs.isParentDeviceOwner()));
                    if(success) {
                        AppLogger.info("AndroidHelper", "New Google play device id registration id is sent to server");
                        prefs.setSendGooglePlayDeviceId(false);
                    }
                } catch (Exception e) {
                    AppLogger.errorWithException("AndroidHelper", "sendNewGooglePlayDeviceId.run: ", e);
                    Util.reportExceptionToAcra(e, context);
                }
            }
        })).start();
    }

    public void requestInitialLogs() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_IS_INITIAL", true);
        triggerLogCollection(bundle);
    }

	/**
	 * On success, clears the pending GCM flag. When the user is logged in and a sync after sending
	 * was requested, it syncs silently once and clears that request.
	 */
	public void sendGcmRegistrationId(final String registrationId) {
        (new Thread(new Runnable()  {
            public void run() {
                try {
                    PrefManager prefs = new PrefManager(context);
                    EnrollmentClient enrollmentClient = new EnrollmentClient(context, prefs);
                    boolean success = enrollmentClient.updateGcmRegId(new GcmRegIdUpdateRequest(registrationId));
                    if(success) {
                        AppLogger.info("AndroidHelper", "New GCM registration id is sent to server");
                        prefs.setSendGcmRegId(false);
                        if (prefs.isLoggedIn() && prefs.isSyncAfterSendGcmRegId()) {
                            SyncManager syncManager = new SyncManager(AdminTimestampStore.this.context);
                            syncManager.syncSilently();
                            prefs.setSyncAfterSendGcmRegId(false);
                        }
                    }
                } catch (Exception e) {
                    AppLogger.errorWithException("AndroidHelper", "sendNewRegistrationId.run: ", e);
                    Util.reportExceptionToAcra(e, context);
                }
            }
        })).start();
    }

    /**
     * Lists package names from the app install manager's installed applications.
     */
    public ArrayList<String> getManagedPackageNames() {
        List<ApplicationInfo> packageInfos = DeviceManagerFactory.getInstance().createAppInstallManager(this.context).getInstalledApplications();
        ArrayList packageNames = new ArrayList();
        Iterator iterator = packageInfos.iterator();

        while(iterator.hasNext()) {
            ApplicationInfo installedPackageInfo = (ApplicationInfo)iterator.next();
            packageNames.add(installedPackageInfo.packageName);
        }

        return packageNames;
    }

    /**
     * Reads preferences from the worker thread, so the field must already be set. WorkAccountSetup
     * sets it before either callback can run.
     */
    public void sendWorkAccountResult(final boolean success) {
        (new Thread(new Runnable()  {
            public void run() {
                try {
                    EnrollmentClient enrollmentClient = new EnrollmentClient(context);
                    enrollmentClient.sendWorkAccountAddResult(preferences.getAndroidEnterpriseUserId(), success);
                } catch (Exception e) {
                    AppLogger.errorWithException("AndroidHelper", "sendWorkAccountAdditionResult.run: ", e);
                    Util.reportExceptionToAcra(e, context);
                }
            }
        })).start();
    }

	/**
	 * Prefers the user token, then the no-user token, and returns null when both are empty. The
	 * stored values must be non-null because isEmpty is called on them.
	 */
	public String getJwtToken() {
        if(this.preferences == null) {
            this.preferences = new PrefManager(this.context);
        }

        String jwtToken = this.preferences.getJwtToken();
        String noUserToken;
        if(!jwtToken.isEmpty()) {
            AppLogger.debug("AndroidHelper", "getJwtToken: Using user jwt token.");
            return jwtToken;
        } else {
            noUserToken = this.preferences.getJwtNoUserToken();
            if(!noUserToken.isEmpty()) {
                AppLogger.debug("AndroidHelper", "getJwtToken: Using no-user jwt token.");
                // The first time the no-user token is used, a debug log collection runs once on a
                // background thread without sending a result. The flag is then cleared so this
                // does not repeat.
                if(this.preferences.isFirstTimeNoUser()) {
                    PrefManager tempPrefs = new PrefManager(this.context);
                    AppLogger.warning("AndroidHelper", "username=" + this.preferences.getUserName() + ", hasJwtToken=" + !tempPrefs.getJwtToken().isEmpty() + ", hasNoUserToken=" + !tempPrefs.getJwtNoUserToken().isEmpty());
                    (new Thread(new Runnable() {
                        public void run() {
                            try {
                                CollectDebugLogsHandler handler = new CollectDebugLogsHandler(AdminTimestampStore.this.context, new PushMessage("", "debug_logs"));
                                handler.setSendResult(false);
                                handler.run();
                            } catch (Exception e) {
                                AppLogger.exceptionWithStack("AndroidHelper", "Exception", e);
                            }

                        }
                    })).start();
                    this.preferences.setFirstTimeNoUser(false);
                }

                return noUserToken;
            } else {
                AppLogger.notice("AndroidHelper", "getJwtToken: Cannot find any jwt token");
                return null;
            }
        }
    }

    /**
     * From Android N a file Uri under the app's external files dir is set explicitly; older
     * releases use setDestinationInExternalFilesDir with the same dir and name.
     */
    public void setDownloadDestination(DownloadManager.Request request, String dir, String fileName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File file = new File(context.getExternalFilesDir(null), dir + '/' + fileName);
            request.setDestinationUri(Uri.fromFile(file));
        } else {
            request.setDestinationInExternalFilesDir(context, dir, fileName);
        }
    }

    /**
     * Rebuilds a Location from stored JSON holding latitude, longitude, time and accuracy. An
     * empty store gives null, and a missing key throws JSONException, which also gives null.
     */
    public Location getLastKnownLocation() {
        if (preferences == null) {
            preferences = new PrefManager(context);
        }

        Location lastKnownLocation = new Location("gps");
        String locationData = preferences.getLastKnownBestLocationField();
        if (locationData == null || locationData.isEmpty()) {
            return null;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(locationData);
                double latitude = jsonObject.getDouble("latitude");
                double longitude = jsonObject.getDouble("longitude");
                long time = jsonObject.getLong("time");
                double accuracy = jsonObject.getDouble("accuracy");
                lastKnownLocation.setLatitude(latitude);
                lastKnownLocation.setLongitude(longitude);
                lastKnownLocation.setTime(time);
                lastKnownLocation.setAccuracy((float) accuracy);
                return lastKnownLocation;
            } catch (JSONException e) {
                AppLogger.error("AndroidHelper", "JSONException: " + e.getMessage());
                return null;
            }
        }
    }

    /**
     * Re-enrollment is needed on a work profile or device owner that has no Google Play account
     * added.
     */
    public boolean needsReenrollment() {
        if (preferences == null) {
            preferences = new PrefManager(context);
        }

        return (Util.isWorkProfile(context) || Util.isDeviceOwner(context)) && !preferences.isGooglePlayAccountAdded();
    }

    public void showConnectionNotification() {
        Intent intent = new Intent(context, DashboardActivity.class);
        intent.putExtra("connectToServer", true);
        // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP is 335544320.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // cancelConnectionNotification uses the same ID, so both must keep the same number.
        int connectionNotificationId = 300;
        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationHelper notificationHelper = new NotificationHelper(this.context, notificationManager);
        notificationHelper.showActivityNotificationFromResources(intent, connectionNotificationId, R.string.connection_time_notification_title, R.string.connection_time_notification_message, android.R.drawable.ic_dialog_info);
    }

    /**
     * Adds the Settings app to the kiosk package list, on top of the allowed and default packages,
     * and then allows only home and global actions. clearSettingsPermissionForWifi rebuilds the
     * list without it and restores the stored features.
     */
    public void settingsLockTaskPermission(Context context) {
        try {
            if(preferences == null) {
                preferences = new PrefManager(context);
            }

            String lastKioskJsonData = preferences.getLastKioskModeData();
            JSONObject lastKioskData = new JSONObject(lastKioskJsonData);
            ArrayList allowedApps = getAllowedApps(lastKioskData);
            ArrayList<String> kioskPackages = new ArrayList(allowedApps);
            Util.addDefaultAllowedPackages(context.getApplicationContext(), kioskPackages);
            DeviceManager sensorManager = DeviceManagerFactory.getInstance().createSensorManager(context);
            kioskPackages.add("com.android.settings");
            sensorManager.setKioskPackages(kioskPackages.toArray(new String[0]));
            sensorManager.setLockTaskFeatures(DevicePolicyManager.LOCK_TASK_FEATURE_HOME | DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS);
        } catch (NotSupportedException e) {
            AppLogger.info("AndroidHelper", "It doesn\'t support setLockTaskPackages, but Wi-Fi can be opened.");
        } catch (JSONException e) {
            AppLogger.error("AndroidHelper", "JsonException in settingsLockTaskPermission");
        }

    }

    /**
     * Uses Build.SERIAL before O. From O it calls getSerial, which throws SecurityException
     * without permission, giving null.
     */
    public String getSerialNumber() {
        String result = null;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            result = Build.SERIAL;
        } else {
            try {
                result = Build.getSerial();
            } catch (SecurityException e) {
                result = null;
            }
        }

        return result;
    }

    /**
     * Shown only on Android M and later. The location, phone and SMS notifications use IDs 127,
     * 126 and 96, so none replaces another.
     */
    public void showLocationPermissionNotification() {
        if(this.needsRuntimePermissions()) {
            NotificationManager notificationManager = (NotificationManager)this.context.getSystemService("notification");
            NotificationHelper notificationHelper = new NotificationHelper(this.context, notificationManager);
            notificationHelper.showClassNotificationFromResources(PermissionsActivity.class, 127, R.string.location_permission_notification_title, R.string.location_permission_notification_message, android.R.drawable.ic_dialog_info);
        }

    }

    /**
     * getLoggedInInfo also sets the messaging-run flag, so sending this broadcast changes
     * preferences.
     */
    public void sendLoginBroadcast(Context context, String userName) {
        Intent loginInfo = new Intent("bormdm.intent.action.LOGIN");
        loginInfo.putExtra("user_name", userName);
        loginInfo.putExtra("login_info", this.getLoggedInInfo());
        context.sendBroadcast(loginInfo, "com.lannomex.android.bormdm.RECEIVE_LOGIN_UPDATES");
    }

    /**
     * Chooses the identifier source. An active Knox device up to Android Q uses the Samsung
     * serial; a device owner or work profile on a listed model reads system properties; everything
     * else uses getSerialNumber.
     */
    public String getDeviceIdentifier(Context context) {
        KnoxManager knoxManager = new KnoxManager(context);
        boolean knoxEnabled = knoxManager.isKnoxEnabled();
        boolean deviceOwnerOrWorkProfile = Util.isWorkProfile(context) || Util.isDeviceOwner(context);
        return knoxEnabled && knoxManager.isKnoxActive() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q?(new SamsungDeviceManager(context)).getSerialNumber():(deviceOwnerOrWorkProfile && this.unsupportedModels.contains(Build.MODEL)?this.getSerialFromSystemProperties():this.getSerialNumber());
    }

    public void showLoginReminderNotification() {
        NotificationManager notificationManager = (NotificationManager)this.context.getSystemService("notification");
        NotificationHelper notificationHelper = new NotificationHelper(this.context, notificationManager);
        // ID 76 is used only by this login reminder.
        notificationHelper.showClassNotificationFromResources(EnrollmentActivity.class, 76, R.string.remind_login_notification_title, R.string.remind_login_notification_message, android.R.drawable.ic_dialog_info);
    }

    public void showLicenseAgreementNotification(String message) {
        NotificationManager notificationManager = (NotificationManager)this.context.getSystemService("notification");
        NotificationHelper notificationHelper = new NotificationHelper(this.context, notificationManager);
        // ID 146 matches cancelLicenseNotification.
        notificationHelper.showClassNotificationWithText(EnrollmentActivity.class, 146, R.string.licence_agreement, this.context.getString(R.string.agreement_message, message), android.R.drawable.ic_dialog_info);
    }

    public void cancelConnectionNotification() {
        int connectionNotificationId = 300;
        NotificationManager notificationManager = (NotificationManager)this.context.getSystemService("notification");
        NotificationHelper notificationHelper = new NotificationHelper(this.context, notificationManager);
        notificationHelper.cancelNotification(connectionNotificationId);
    }

    public void showPhonePermissionNotification() {
        if(this.needsRuntimePermissions()) {
            NotificationManager notificationManager = (NotificationManager)this.context.getSystemService("notification");
            NotificationHelper notificationHelper = new NotificationHelper(this.context, notificationManager);
            notificationHelper.showClassNotificationFromResources(PermissionsActivity.class, 126, R.string.phone_permission_notification_title, R.string.phone_permission_notification_message, android.R.drawable.ic_dialog_info);
        }

    }

    public void cancelLicenseNotification() {
        int licenceAgreementNotificationId = 146;
        NotificationManager notificationManager = (NotificationManager)this.context.getSystemService("notification");
        NotificationHelper notificationHelper = new NotificationHelper(this.context, notificationManager);
        notificationHelper.cancelNotification(licenceAgreementNotificationId);
    }

    public void showQuickSupportNotification() {
        String message = this.context.getString(R.string.quick_support_desc);
        NotificationManager notificationManager = (NotificationManager)this.context.getSystemService("notification");
        NotificationHelper notificationHelper = new NotificationHelper(this.context, notificationManager);
        // ID 156 matches cancelQuickSupportNotification.
        notificationHelper.showClassNotificationWithText(QuickSupportSharingActivity.class, 156, R.string.title_activity_quick_support, message, android.R.drawable.ic_dialog_info);
    }

    public void cancelQuickSupportNotification() {
        NotificationManager notificationManager = (NotificationManager)this.context.getSystemService("notification");
        NotificationHelper notificationHelper = new NotificationHelper(this.context, notificationManager);
        notificationHelper.cancelNotification(156);
    }

    public void showSmsPermissionNotification() {
        if(this.needsRuntimePermissions()) {
            NotificationManager notificationManager = (NotificationManager)this.context.getSystemService("notification");
            NotificationHelper notificationHelper = new NotificationHelper(this.context, notificationManager);
            notificationHelper.showClassNotificationFromResources(PermissionsActivity.class, 96, R.string.sms_permission_notification_title, R.string.sms_permission_notification_message, android.R.drawable.ic_dialog_info);
        }

    }

    /**
     * May be null when no device name is set.
     */
    public String getDeviceName(Context context) {
        String deviceName = Settings.Global.getString(context.getContentResolver(), "device_name");
        return deviceName;
    }

    public void startWorkAccountSetup() {
        (new AdminTimestampStore.WorkAccountSetup()).addWorkAccount();
    }

    public boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * For example, path "files" gives server + "/files/" + serial + "?token=" + JWT.
     * getDeviceSerial and getJwtToken supply the last two parts.
     */
    public String buildServerUrl(String path) {
        return Util.getServerUrl(this.context) + "/" + path + "/" + this.getDeviceSerial() + "?token=" + this.getJwtToken();
    }

    public void registerWorkAccountForced() {
        this.registerWorkAccount(true);
    }

    public boolean needsRuntimePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns false when no NTP time was fetched, which shows as a negative value. When
     * isTimeValid rejects the fetched time, it is passed to setPasswordExpiration for the CHILD
     * instance. Any fetched time returns true.
     */
    public boolean checkAndSetDate() {
        NetworkTimeClient clock = new NetworkTimeClient();
        long ntpTime = clock.getNtpTimeMillis();
        if(ntpTime < 0L) {
            return false;
        } else {
            if(!clock.isTimeValid(ntpTime)) {
                DeviceManager deviceManager = DeviceManagerFactory.getInstance().createDeviceManager(this.context);

                try {
                    deviceManager.setPasswordExpiration(ntpTime, Util.InstanceType.CHILD);
                } catch (NotSupportedException e) {
                    AppLogger.error("AndroidHelper", "NotSupportedException in checkAndSetDate: " + e.getMessage());
                }
            }

            return true;
        }
    }

    public boolean isMessagingAppInstalled() {
        Intent launchIntent = this.context.getPackageManager().getLaunchIntentForPackage("com.deskcenter.mobile.messaging");
        return launchIntent != null;
    }

    public boolean isManagedDevice() {
        return Util.isCompanyOwnedWorkProfile(context);
    }

    /**
     * Like getJwtToken, but checks the temp token stored by logout between the user and the
     * no-user tokens. The last user's token is therefore used while no user token exists.
     */
    public String getTempJwtToken() {
        if(preferences == null) {
            preferences = new PrefManager(context);
        }

        String jwtToken = preferences.getJwtToken();
        String noUserToken;
        if(!jwtToken.isEmpty()) {
            AppLogger.debug("AndroidHelper", "getTempJwtToken: Using user jwt token.");
            return jwtToken;
        } else {
            noUserToken = preferences.getTempJwtToken();
            if(!noUserToken.isEmpty()) {
                AppLogger.debug("AndroidHelper", "getTempJwtToken: Using last-user jwt token.");
                return noUserToken;
            } else {
                noUserToken = preferences.getJwtNoUserToken();
                if(!noUserToken.isEmpty()) {
                    AppLogger.debug("AndroidHelper", "getTempJwtToken: Using no-user jwt token.");
                    return noUserToken;
                } else {
                    AppLogger.notice("AndroidHelper", "getTempJwtToken: Cannot find any jwt token");
                    return null;
                }
            }
        }
    }

    public void showUnenrollNotification() {
        NotificationManager notificationManager = (NotificationManager)this.context.getSystemService("notification");
        NotificationHelper notificationHelper = new NotificationHelper(this.context, notificationManager);
        notificationHelper.showClassNotificationFromResources(EnrollmentActivity.class, 106, R.string.unenroll_notification_title, R.string.unenroll_notification_message, android.R.drawable.ic_dialog_info);
    }

    /**
     * A locked-out device is locked into the kiosk again. If the lock task state is not "-1", app
     * restrictions are reapplied; an unsupported device only prints the stack trace.
     */
    public void handleEnrollmentState() {
        if(preferences == null) {
            preferences = new PrefManager(context);
        }

        // A device left locked out (lock_device) is locked into the kiosk again.
        if(preferences.isLockedOutDevice()) {
            DeviceManager deviceManager = DeviceManagerFactory.getInstance().createDeviceManager(context);
            deviceManager.lockDeviceWithKiosk(true);
        }

        String taskState = this.preferences.getLockTaskState();
        if(!taskState.equals("-1")) {
            AppManager appManager = DeviceManagerFactory.getInstance().createAppInstallManager(this.context);

            try {
                appManager.applyRestrictions();
            } catch (NotSupportedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Picks the method by API level: the task list below 21, process state on 21 and 22, and usage
     * stats from 23. The process path can return null instead of an array.
     */
    public String[] getTopPackageNames() {
        ActivityManager activityManager = (ActivityManager)this.context.getSystemService("activity");
        int sdkVersion = Build.VERSION.SDK_INT;
        return sdkVersion < Build.VERSION_CODES.LOLLIPOP?this.getTopPackageFromTasks(activityManager):(sdkVersion < Build.VERSION_CODES.M?this.getTopPackageFromProcesses(activityManager):this.getTopPackageFromUsageStats());
    }

    /**
     * Falls back to the hardware serial, or "", when getDeviceId returns null. An empty
     * getDeviceId result returns "" without caching.
     */
    public String getDeviceSerial() {
        if(cachedSerialNumber == null) {
            cachedSerialNumber = this.getDeviceId();
            if(cachedSerialNumber == null) {
                cachedSerialNumber = this.getSerialNumber() != null?this.getSerialNumber():"";
            } else if("".equals(cachedSerialNumber)) {
                cachedSerialNumber = null;
                return "";
            }
        }

        return cachedSerialNumber;
    }

    public Date parseDate(String date, Context context) {
        date = this.formatUtcOffset(date, context);
        // formatUtcOffset inserts the colon form (+03:00), which the ISO 8601 zone pattern reads.
        // Parse failures return null.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SSSXXX", Locale.US);
        Date parsed;
        try {
            parsed = format.parse(date);
        } catch (ParseException e) {
            AppLogger.errorWithException("AndroidHelper", "ParseException at splitAndFormatDate", e);
            parsed = null;
        }
        return parsed;
    }

    /**
     * Same as triggerLogCollection, but without extras.
     */
    public void sendLogsIfNeeded() {
        if(preferences == null) {
            preferences = new PrefManager(this.context);
        }

        if(debugLogCollector == null) {
            debugLogCollector = new DebugLogCollector(this.context);
        }

        if(preferences.isLocationTrackingEnabled()) {
            debugLogCollector.collect();
        }

    }

    /**
     * Starts an implicit activity for the given action. A missing handler is only logged.
     */
    public void startDummyActivity(String action) {
        Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.logThrowable("AndroidHelper", "Staring " + action + " DummyActivity, ActivityNotFoundException", e);
        }
    }

    /**
     * Never starts the service on the parent side of a work profile. Otherwise it starts the
     * service when forced or not yet running, and a forced start uses the show_sync action.
     */
    public void ensureAlwaysRunningService(boolean forceRestart) {
        PrefManager prefs = new PrefManager(context);
        boolean isParentOfWorkProfile = prefs.isParentOfWorkProfile();
        if( (forceRestart || !AlwaysRunningService.isRunning()) && !isParentOfWorkProfile) {
            startAlwaysRunningService(forceRestart);
        }

    }

    /**
     * Registering LISTEN_NONE first removes any earlier registration of the shared static
     * listener, so repeated calls leave a single call-state registration. This method also sets
     * telephonyManager, which the cell info lookups below need.
     */
    public void startCallListener() {
        try {
            if(callStateListener == null) {
                callStateListener = new CallStateListener(context);
            }

            telephonyManager = (TelephonyManager)context.getSystemService("phone");
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            AppLogger.debug("AndroidHelper", "SIM 0 cell info is " + this.getCellInfoForSim(0));
            AppLogger.debug("AndroidHelper", "SIM 1 cell info is " + this.getCellInfoForSim(1));
        } catch (SecurityException e) {
            AppLogger.warning("AndroidHelper", "SecurityException in startCallListener");
        } catch (Exception e) {
            AppLogger.error("AndroidHelper", "Unexpected error in startCallListener: " + e);
        }

    }

    public void clearNotification() {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService("notification");
        NotificationHelper notificationHelper = new NotificationHelper(context, notificationManager);
        notificationHelper.cancelNotifications();
    }

    /**
     * Rebuilds the kiosk package list from the stored kiosk JSON without the Settings app. It then
     * reapplies the stored features through applyLockTaskFeatures, which undoes
     * settingsLockTaskPermission.
     */
    public void clearSettingsPermissionForWifi(Context context) {
        try {
            if (preferences == null) {
                preferences = new PrefManager(context);
            }

            String lastKioskJsonData = preferences.getLastKioskModeData();
            JSONObject lastKioskData = new JSONObject(lastKioskJsonData);
            ArrayList allowedApps = getAllowedApps(lastKioskData);
            ArrayList<String> kioskPackages = new ArrayList(allowedApps);
            Util.addDefaultAllowedPackages(context.getApplicationContext(), kioskPackages);
            DeviceManager sensorManager = DeviceManagerFactory.getInstance().createSensorManager(context);
            sensorManager.setKioskPackages(kioskPackages.toArray(new String[0]));
            applyLockTaskFeatures(lastKioskData);
        } catch (JSONException e) {
            AppLogger.error("AndroidHelper", "JsonException in clearSettingsPermissionForWifi");
        } catch (NotSupportedException e) {
            AppLogger.info("AndroidHelper", "It doesn\'t support setLockTaskPackages and setLockTaskFeatures");
        }
    }

    /**
     * Sends the stop action only when the service is running and syncing, so this call never
     * starts a stopped service.
     */
    public void stopShowingSync() {
        if(AlwaysRunningService.isRunning() && AlwaysRunningService.isSyncing()) {
            Intent intent = new Intent(this.context, AlwaysRunningService.class);
            intent.setAction("stop_showing_sync");
            this.context.startService(intent);
        }

    }

    /**
     * Defaults to inactive. Only the samsung package variant recomputes it: the agent counts as
     * active when the main agent package has a launch intent. Errors keep the result true.
     */
    public boolean isAgentInactive() {
        boolean inactive = true;

        try {
            if(this.isExcludedPackageSamsung()) {
                inactive = !this.isAppLaunchable(this.context.getPackageManager());
            }
        } catch (Exception e) {
            Log.e("AndroidHelper", "Unexpected error in isActive", e);
        }

        return inactive;
    }

    /**
     * Returns null when DownloadManager rejects the URL. The request is hidden from the downloads
     * UI.
     */
    public DownloadManager.Request createDownloadRequest(String packageUrl) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(packageUrl));
            request.setVisibleInDownloadsUi(false);
            request.setTitle(context.getString(R.string.notification_downloading_file));
            return request;
        } catch (IllegalArgumentException e) {
            AppLogger.errorWithException("AndroidHelper", "IllegalArgumentException at createDownloadRequest", e);
            return null;
        }
    }

    public boolean isDeviceAdminActive() {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager)this.context.getSystemService("device_policy");
        return devicePolicyManager != null && devicePolicyManager.isAdminActive(new ComponentName(this.context, MdmDeviceAdmin.class));
    }

    /**
     * Targets M, so callers must check the version first, as displayBatteryOptimizationDialog
     * does.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean isIgnoringBatteryOptimizations() {
        PowerManager powerManager = (PowerManager)this.context.getSystemService("power");
        return powerManager.isIgnoringBatteryOptimizations(this.context.getPackageName());
    }



    /**
     * Builds the JSON sent in the login broadcast. It holds username, encryption (true when the
     * server secure message version is at least 1), basic_messaging (always false), local
     * encryption, udid, message timeout, server URL and the user JWT. A JSONException keeps only
     * the fields added so far.
     */
    public String getLoggedInInfo() {
        if (preferences == null) {
            preferences = new PrefManager(context);
        }
        preferences.setMessagingRun(true);
        JSONObject loggedInInfo = new JSONObject();
        try {
            loggedInInfo.put("username", preferences.getUserName());

            if (preferences.getServerSecureMsgVer() >= 1) {
                loggedInInfo.put("encryption", true);
            } else {
                loggedInInfo.put("encryption", false);
            }

            boolean basicMessaging = false;
            loggedInInfo.put("basic_messaging", basicMessaging);

            loggedInInfo.put("local_encryption", preferences.isMsgLocalEncryption());
            loggedInInfo.put("udid", getDeviceSerial());
            loggedInInfo.put("message_timeout", preferences.getTextMessageDeleteTimeout());
            loggedInInfo.put("server_url", Util.getServerUrl(context));
            loggedInInfo.put("jwt", preferences.getJwtToken());

        } catch (JSONException ignore) {
            AppLogger.error("AndroidHelper", "JSONException at getLoggedInInfo");
        }
        return loggedInInfo.toString();
    }

    /**
     * Does not vibrate when getRingerMode returns 0; otherwise vibrates for 500 ms.
     */
    public void vibrate() {
        try {
            AudioManager audioService = (AudioManager)this.context.getSystemService("audio");
            boolean shouldVibrate = audioService.getRingerMode() != 0;
            if(!shouldVibrate) {
                return;
            }

            Vibrator vibrator = (Vibrator)this.context.getSystemService("vibrator");
            vibrator.vibrate(500L);
        } catch (SecurityException e) {
            AppLogger.warning("AndroidHelper", "SecurityException in vibrate");
        }

    }

    /**
     * Opens the system prompt only on M and later, and only when the app is not already exempt.
     */
    public void displayBatteryOptimizationDialog() {
        if(this.isMarshmallowOrLater()) {
            if(this.isIgnoringBatteryOptimizations()) {
                return;
            }

            try {
                Intent intent = new Intent();
                intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                intent.setData(Uri.parse("package:" + this.context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("AndroidHelper", "displayBatteryOptimizationDialog: activity not found");
                Toast.makeText(this.context, R.string.cannot_open, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Creates one handler per instance with result sending turned off and reuses it on later
     * calls.
     */
    public void wipeAgentData() {
        if(wipeHandler == null) {
            wipeHandler = new WipeAgentDataHandler(context, null);
            wipeHandler.setSendResult(false);
        }

        wipeHandler.run();
    }

    /**
     * A null activity is not excluded, because instanceof is false for null.
     */
    private boolean isExcludedActivity(Activity activity) {
        return activity instanceof DpcLoginActivity ||
                activity instanceof ProvisioningSuccessActivity ||
                activity instanceof FinalizeActivity || activity instanceof ProfileManagementFinalActivity ||
                activity instanceof ActivityParentPmFinal;
    }

    /**
     * Tries the usage access screen for this package first, then the general list. A toast is
     * shown only if neither screen exists.
     */
    public void displayUsageAccessForm() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                this.openUsageAccessSettings(true);
            } catch (ActivityNotFoundException e) {
                try {
                    this.openUsageAccessSettings(false);
                } catch (ActivityNotFoundException retryException) {
                    AppLogger.error("AndroidHelper", "displayUsageAccessForm: activity not found");
                    Toast.makeText(this.context, R.string.cannot_open, Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * On M and later, opens the write-settings screen for this package or shows a toast if it is
     * missing.
     */
    public void displayWriteSettingsForm() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:" + this.context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AppLogger.error("AndroidHelper", "displayWriteSettingsForm: activity not found");
                Toast.makeText(this.context, R.string.cannot_open, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Shares the cached languageCode with buildHelpUrl.
     */
    public boolean isTurkishLocale() {
        if(this.languageCode == null) {
            this.languageCode = Locale.getDefault().getLanguage();
        }

        return "tr".equals(this.languageCode);
    }

    private boolean isExcludedPackageSamsung() {
        String excludedPackage = "com.lannomex.android.bormdm.app.samsung";
        return excludedPackage.equals(this.context.getPackageName());
    }

    private boolean isAppLaunchable(PackageManager packageManager) {
        Intent launchIntent = packageManager.getLaunchIntentForPackage("com.lannomex.android.bormdm.app");
        return launchIntent != null;
    }

    /**
     * Throws ActivityNotFoundException to the caller, so displayUsageAccessForm can retry without
     * the package Uri.
     */
    private void openUsageAccessSettings(boolean includePackageUri) {
        Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
        if(includePackageUri) {
            intent.setData(Uri.parse("package:" + this.context.getPackageName()));
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }

    /**
     * Deletes the CA, client certificate and client key files before their directory, since
     * File.delete only removes an empty directory. Failures are ignored.
     */
    private void deleteLogFiles() {
        new File(CertificateStore.caPemPath).delete();
        new File(CertificateStore.clientCertPath).delete();
        new File(CertificateStore.clientKeyPath).delete();
        new File(CertificateStore.certDirectory).delete();
    }

    /**
     * Declared to throw Exception, so getInstalledPackageInfos catches every failure in one place.
     */
    private List<PackageInfo> getInstalledPackages(PackageManager packageManager, int flags) throws Exception {
        return packageManager.getInstalledPackages(flags);
    }

    /**
     * Records a logout for the given user through sessionManager. initHelpers must have run first.
     */
    private void setUsername(String username) {
        sessionManager.logLogout(username);
    }

    private void startMarketActivity(String packageName) throws ActivityNotFoundException {
        Intent marketIntent = this.createMarketIntent(packageName);
        this.context.startActivity(marketIntent);
    }

    /**
     * Inner class, so its callbacks reach the outer preferences and helper methods. It adds the
     * enterprise work account using the stored Android Enterprise auth token.
     */
    class WorkAccountSetup {
        void addWorkAccount() {
            if(preferences == null) {
                preferences = new PrefManager(AdminTimestampStore.this.context);
            }

            AndroidForWorkAccountSupport support = new AndroidForWorkAccountSupport(AdminTimestampStore.this.context, MdmDeviceAdmin.getComponentName(AdminTimestampStore.this.context));
            WorkAccountAddedCallback callback = new WorkAccountAddedCallback() {
                // On success, marks the Play account as added and reports success. It sends the
                // Google services android id when one is found, then broadcasts "WorkAccountAdded"
                // with the account name.
                public void onAccountReady(Account account, String name) {
                    AppLogger.info("AndroidHelper", "onAccountReady: " + account + " - " + name);
                    preferences.setGooglePlayAccountAdded(true);
                    preferences.setSendGooglePlayDeviceId(true);
                    sendWorkAccountResult(true);
                    String deviceId = getAndroidId();
                    if(deviceId != null) {
                        sendGooglePlayDeviceId(deviceId);
                    }

                    Intent intent = new Intent();
                    intent.setAction("WorkAccountAdded");
                    intent.putExtra("extra", account.name);
                    AppLogger.info("AndroidHelper", account.name + "Enterprise Account : " + account + " - " + name);
                    context.sendBroadcast(intent);
                }

                // On failure, reports it. Unless this is a parent device owner or a company-owned
                // work profile, it also logs out with policies cleared and the token reset.
                public void onFailure(Error error) {
                    sendWorkAccountResult(false);
                    if (!preferences.isParentDeviceOwner()
                            && !Util.isCompanyOwnedWorkProfile(context)) {
                        logout(false, true, true);
                    }
                    AppLogger.error("AndroidHelper", "onFailure: " + error);
                }
            };
            support.addAndroidForWorkAccount(preferences.getAndroidEnterpriseAuthToken(), callback);
        }

        WorkAccountSetup() {
        }
    }

    /**
     * A user app has neither the system flag nor the updated-system flag, so an updated
     * preinstalled app still counts as system.
     */
    public boolean isUserApp(ApplicationInfo info) {
        int flags = info.flags;
        return (flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
    }
}
