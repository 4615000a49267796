/*
 * Checks a server-supplied violation rule against the device's state and reacts when one of its
 * causes is met. The rule is JSON with "causes", "serverIsNotifiedBy", "actions", "policies" and
 * "_id". handleViolation walks the periodic causes: SIM change, data/call/SMS quotas and OS
 * version. handleViolationOfType handles a single event-driven cause such as root, app install or
 * uninstall, mock-location apps or admin deactivation. Every detected violation goes through
 * applyServerNotify (queue a server request and/or log it) and then applyDeviceActions (dialog
 * plus notification, device lock). Quota state and violation-linked policies are kept in
 * PreferenceStore, so the violation JSON must be set before either handle method runs.
 */
package com.lannomex.android.bormdm.app.policy.violation;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lannomex.android.bormdm.app.AdminTimestampStore;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagerFactory;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.OsVersion;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.activities.DummyAlertDialogActivity;
import com.lannomex.android.bormdm.app.policy.InvalidPolicyException;
import com.lannomex.android.bormdm.app.policy.Policy;
import com.deskcenter.mobile.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.devicestate.DeviceStateReporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.permission.PermissionHelper;
import app.policy2.InstallBlacklistManager;
import app.policy2.PolicyManager;
import stats.CallStat;
import stats.CallStatsDatabase;
import stats.SmsStat;
import stats.SmsStatsDatabase;
import network.usage.NetworkUsageDatabase;
import network.usage.UsageSnapshot;

public class ViolationManager {
    private static final String TAG = "ViolationManager";
    /**
     * Keys inside the small JSON object stored per violation and quota type, which holds when the
     * last quota alert was recorded and at what percentage.
     */
    private static final String LAST_QUOTA_DATE_KEY = "last_quota_date_key";
    private static final String LAST_QUOTA_VALUE_KEY = "last_quota_value_key";
    /**
     * Key names looked up in the rule's "causes" object; the same strings are passed on as the
     * violation type to notifications, server requests and quota keys.
     */
    private static final String DATA_LIMIT_EXCEEDING = "dataLimitExceeding";
    private static final String CALL_LIMIT_EXCEEDING = "callLimitExceeding";
    private static final String SMS_LIMIT_EXCEEDING = "smsLimitExceeding";
    private static final String OS_VERSION_LIMIT_EXCEEDING = "osVersion";
    private static final String VIOLATION_SIM_CHANGE = "sim";
    private static final String VIOLATION_ROOT = "root";
    /**
     * Policy type handed to every Policy built from a violation's "policies" array or from stored
     * violation policies.
     */
    private static final String POLICY_TYPE_PROFILE = "profile";

    private final Context context;
    private final PreferenceStore settings;
    /**
     * Raw violation rule JSON; while it is null both handle methods log a warning and return
     * without doing anything.
     */
    private String violationJson;
    /**
     * Created lazily by the policy add/remove helpers and reused for the lifetime of this object.
     */
    private PolicyManager policyStore;
    /**
     * Created on the first violation whose notify config asks for "log", then reused.
     */
    private DeviceStateReporter violationLogger;

    public ViolationManager(Context context) {
        this.context = context;
        this.settings = new PreferenceStore(context);
    }

    public ViolationManager(Context context, String violationJson) {
        this.context = context;
        this.violationJson = violationJson;
        this.settings = new PreferenceStore(context);
    }

    public void setViolationJson(String violationJson) {
        this.violationJson = violationJson;
    }

    /**
     * Used when a rule's actions contain lockTheDevice=true; it asks the device manager from
     * ManagerFactory to enter the locked state.
     */
    private void lockDevice() {
        ManagerFactory.getInstance().getDeviceManager(context).setLockState(true);
    }

    /**
     * Info payload for app installation, uninstallation and fake-GPS violations; a JSONException
     * is only logged, so the returned object may be empty.
     */
    private JSONObject preparePackageViolationJson(String packageName) {
        JSONObject json = new JSONObject();
        try {
            json.put("packageName", packageName);
        } catch (JSONException e) {
            AppLogger.warn(TAG, "JSONException in prepareRootViolationJson: " + e.getMessage());
        }
        return json;
    }

    /**
     * The value stored as the root reason comes from the packageName argument of
     * handleViolationOfType.
     */
    private JSONObject prepareRootViolationJson(String rootResult) {
        JSONObject json = new JSONObject();
        try {
            json.put("rootReason", rootResult);
        } catch (JSONException e) {
            AppLogger.warn(TAG, "JSONException in prepareRootViolationJson: " + e.getMessage());
        }
        return json;
    }

    /**
     * getViolationPolicies prefixes each _id with "violation_", so the ids looked up here match
     * those registered by addPolicies. Only ids currently held by the policy store are removed. A
     * null or empty array does nothing.
     */
    private void removePolicies(JSONArray policiesList) {
        List<Policy> violationPolicies = getViolationPolicies(policiesList);
        if (!violationPolicies.isEmpty()) {
            if (policyStore == null) {
                policyStore = new PolicyManager(context);
            }

            for (Policy policy : violationPolicies) {
                AppLogger.info(TAG, "Remove policy: " + policy);
                if (policyStore.hasPolicyId(policy.getPolicyId()))
                    policyStore.removePolicy(policy.getPolicyId());
            }
        }
    }

    /**
     * Persists {date, value} as a JSON string under the type-specific key, e.g. id "abc" with the
     * data type gives key "abc_data". A value of -1 marks the threshold as re-armed, and
     * getLastQuotaLimit treats any negative value as "nothing reported yet".
     */
    private void saveLastQuotaLimit(String violationId, String quotaType, long date, float value) {
        JSONObject json = new JSONObject();
        try {
            String key = buildQuotaKey(violationId, quotaType);
            json.put(LAST_QUOTA_DATE_KEY, date);
            json.put(LAST_QUOTA_VALUE_KEY, value);
            settings.putSettingsString(key, json.toString());
        } catch (JSONException e) {
            AppLogger.warn(TAG, "JSONException in saveLastQuotaLimit: " + e.getMessage());
        }
    }

    /**
     * Shows alert dialog to warn person when a violation is detected.
     *
     * @param type          the type of violation.
     * @param infoObject    additional information about type of violation.
     * @param violationId   the policy id that has been violated.
     */
    private void showAlertDialog(String type, JSONObject infoObject, String violationId) {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
        // CLEAR_TOP reuses a dialog activity that is already on the stack.
        Intent dummyActivityIntent = new Intent(context, DummyAlertDialogActivity.class);
        dummyActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extras carry the violation type and, when present, the info JSON as a string; the
        // dialog activity reads them to render details.
        dummyActivityIntent.putExtra("type", 1);
        dummyActivityIntent.putExtra("violationType", type);
        if (infoObject != null) {
            dummyActivityIntent.putExtra("info", infoObject.toString());
        }

        // The notification reuses the same intent, so the details dialog can still be reopened
        // from the notification after it is dismissed.
        notifyViolation(dummyActivityIntent, type, infoObject, violationId);

        context.startActivity(dummyActivityIntent);
    }

    /**
     * Registers the current violation policies and retires previously stored ones that are no
     * longer listed. Because getViolationPolicies mutated the array in place, the JSON stored at
     * index i already carries the prefixed _id. The index stays aligned with the parsed list
     * because parsing keeps array order and stops at the first failure.
     */
    private void addPolicies(JSONArray policiesList) {
        try {
            List<Policy> violationPolicies = getViolationPolicies(policiesList);
            // Previously stored violation policy strings; entries still present in the current
            // array are removed from this list in the loop, so whatever is left afterwards is
            // stale.
            List<String> storedPolicies = settings.getLastViolationPolicies();
            if (!violationPolicies.isEmpty()) {
                if (policyStore == null) {
                    policyStore = new PolicyManager(context);
                }

                int i = 0;
                for (Policy policy : violationPolicies) {
                    AppLogger.info(TAG, "Add policy: " + policy);

                    settings.addViolationPolicy(policiesList.getJSONObject(i).toString());

                    storedPolicies.remove(policiesList.getJSONObject(i).toString());

                    // Only policies not already held by the store are added, so repeated quota or
                    // version checks do not register duplicates.
                    if (!policyStore.hasPolicyId(policy.getPolicyId()))
                        policyStore.addPolicy(policy);

                    i++;
                }
            }

            // With a null or empty array nothing is matched, so every previously stored violation
            // policy is left over and removed here.
            if (storedPolicies.size() > 0)
                removeStoredPolicies(storedPolicies);

        } catch (Exception e) {
            // Any failure, including one thrown by removeStoredPolicies, is logged and reported
            // through ACRA instead of propagating to the quota or version check.
            AppLogger.error(TAG, "isQuotaExceeded: ", e);
            Util.reportExceptionToAcra(e, context);
        }
    }

    /**
     * Checks quota violation.
     *
     * @param serverIsNotifiedBy the notification configuration which served by server.
     * @param actions            the actions configuration which served by server.
     * @param violationId        the violation object id that has been violated.
     * @param data               the quota information data.
     * @param type               the type of violation.
     */
    private void checkQuotaViolation(JSONObject serverIsNotifiedBy, JSONObject actions,
                                     String violationId, JSONObject data, String type, JSONArray policiesList) {
        // All three keys must be present, or the quota is skipped. A missing afterFullAlertPercent
        // defaults to 10.
        if (!data.has("quota") || !data.has("quotaLimitPercent") || !data.has("billingDate")) {
            AppLogger.debug(TAG, "checkQuotaViolation: Invalid quota data" + data);
            return;
        }
        int quota = data.optInt("quota"); // mb, min
        int quotaLimitPercent = data.optInt("quotaLimitPercent");
        int billingDate = data.optInt("billingDate");
        int afterFullAlertPercent = data.optInt("afterFullAlertPercent", 10);
        // Usage units depend on the type: bytes for data, seconds for calls and message count for
        // SMS. computeQuotaPercent converts the quota to match, e.g. 600 MB used against a 1000 MB
        // quota gives 60 %.
        long usage = getPeriodUsage(billingDate, type);

        float periodQuotaPercent = computeQuotaPercent(usage, quota, type);

        // shouldNotifyQuota also records the reported level and adds or removes policies, so it
        // runs on every check even when nothing is shown.
        if (shouldNotifyQuota(violationId, quotaLimitPercent, periodQuotaPercent, afterFullAlertPercent, billingDate, type, policiesList)) {
            try {
                JSONObject infoJson;
                // For data the payload holds used percent against the configured limit percent.
                // For calls it holds used minutes against quota minutes, e.g. 5430 s rounds to 91.
                // For SMS it holds the raw count against the quota.
                if (DATA_LIMIT_EXCEEDING.equals(type)) {
                    infoJson = prepareQuotaViolationJson(Math.round(periodQuotaPercent), quotaLimitPercent);
                } else if (CALL_LIMIT_EXCEEDING.equals(type)) {
                    infoJson = prepareQuotaViolationJson(Math.round(usage / 60f), quota);
                } else {
                    infoJson = prepareQuotaViolationJson(Math.round(usage), quota);
                }

                applyServerNotify(serverIsNotifiedBy, type, violationId, infoJson);
                applyDeviceActions(actions, type, infoJson, violationId);

            } catch (JSONException e) {
                AppLogger.warn(TAG, "JSONException in checkQuotaViolation: " + e.getMessage());
            }
        }
    }

    /**
     * Checks sim violation.
     *
     * @param serverIsNotifiedBy the notification configuration which served by server.
     * @param actions            the actions configuration which served by server.
     * @param violationId        the violation object id that has been violated.
     */
    private void checkSimChange(JSONObject serverIsNotifiedBy, JSONObject actions, String violationId) {
        // Without READ_PHONE_STATE the SIM cannot be inspected, so the user is shown a permission
        // notification and the check ends.
        PermissionHelper permissionHelper = new PermissionHelper(this.context);
        if (!permissionHelper.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
            AppLogger.verbose(TAG, "Read phone state is not granted, so sim violation " +
                    "will not be checked");
            new AdminTimestampStore(this.context).showPhonePermissionNotification();
            return;
        }

        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = tMgr.getSimState();

        // A PIN- or PUK-locked SIM does not report its serial yet, so the check waits instead of
        // treating the card as changed.
        if (simState == TelephonyManager.SIM_STATE_PIN_REQUIRED ||
                simState == TelephonyManager.SIM_STATE_PUK_REQUIRED) {
            return;
        }

        // applyServerNotify stores the SIM payload and clears the "sent" flag before posting.
        // sendViolationRequest sets the flag after enqueueing. If the flag is still false, the
        // stored payload is resent here.
        if (!settings.isLastSimViolationSend()) {
            try {
                JSONObject lastSimViolationLast = new JSONObject(settings.getLastSimViolationLast());
                sendViolationRequest("sim", lastSimViolationLast, violationId);
            } catch (JSONException e) {
                AppLogger.debug(TAG, "JSONException in checkSimChange: " + e.getMessage());
            }
        }

        String currentSimSerialNum = tMgr.getSimSerialNumber();
        if (currentSimSerialNum == null) {
            currentSimSerialNum = "";
        }

        // The previous serial is read before it is overwritten below, so the comparison at the end
        // uses the old value.
        String lastSimSerialNum = settings.getLastSimSerial();
        // The stored serial is only updated when a serial could be read or the SIM is absent; the
        // absent case stores an empty string.
        if (!currentSimSerialNum.isEmpty() || simState == TelephonyManager.SIM_STATE_ABSENT) {
            settings.setLastSimSerial(currentSimSerialNum);
        }

        // No comparison is made when the stored previous serial is the sentinel "EMPTY", or when a
        // SIM is present but returned no serial.
        if ("EMPTY".equals(lastSimSerialNum) ||
                (currentSimSerialNum.isEmpty() && simState != TelephonyManager.SIM_STATE_ABSENT)) {
            return;
        }

        // Insertion (stored "" to a serial), removal (a serial to "" with the SIM absent) and
        // swaps all differ here and count as a violation. Device actions receive no info object
        // for this type.
        if (!currentSimSerialNum.equals(lastSimSerialNum)) {
            try {
                JSONObject infoJson = prepareSimChangeJson(currentSimSerialNum, lastSimSerialNum);
                applyServerNotify(serverIsNotifiedBy, "sim", violationId, infoJson);
                applyDeviceActions(actions, "sim", null, violationId);

            } catch (JSONException e) {
                AppLogger.warn(TAG, "JSONException in checkSimChange: " + e.getMessage());
            }
        }
    }

    /**
     * Checks version violation.
     *
     * @param serverIsNotifiedBy the notification configuration which served by server.
     * @param actions            the actions configuration which served by server.
     * @param violationId        the violation object id that has been violated.
     * @param data               the version information data.
     * @param type               the type of violation.
     */
    private void checkVersionCompliance(JSONObject serverIsNotifiedBy, JSONObject actions,
                                        String violationId, JSONObject data, String type, JSONArray policies) {
        // At least one bound is required. When both are given, the device must satisfy both, e.g.
        // release "9" with osVersionMin "10" fails isAtLeast and is non-compliant.
        if (!data.has("osVersionMin") && !data.has("osVersionMax")) {
            AppLogger.debug(TAG, "checkVersionCompliance: Invalid version data" + data);
            return;
        }

        try {
            String osVersion = Build.VERSION.RELEASE;
            OsVersion actualOsVersion = new OsVersion(osVersion);

            boolean result = true;
            if (data.has("osVersionMin")) {
                result &= actualOsVersion.isAtLeast(new OsVersion(data.getString("osVersionMin")));
            }

            if (data.has("osVersionMax")) {
                result = result & actualOsVersion.isAtMost(new OsVersion(
                        data.getString("osVersionMax")));
            }

            // The saved compliance JSON must parse, or the JSONException ends the check.
            if (!result) {
                String complianceString = settings.getCompliance();
                JSONObject complianceJson = new JSONObject(complianceString);

                // The "osVersion" flag defaults to true and is set to false before notifying, so
                // only the transition to non-compliance alerts. Later non-compliant runs stay
                // silent until a compliant run resets the flag.
                if (complianceJson.optBoolean("osVersion", true)) {
                    settings.putComplianceValue("osVersion", false);
                    JSONObject infoJson = prepareOsVersionJson(osVersion,
                            data.optString("osVersionMin", null),
                            data.optString("osVersionMax", null));

                    applyServerNotify(serverIsNotifiedBy, type, violationId, infoJson);
                    applyDeviceActions(actions, type, infoJson, violationId);

                }
                // The hide-all-apps setting and the violation policies are reapplied on every
                // non-compliant run, not only on the transition.
                settings.setComplianceOsHideAllApps(data.optBoolean("hideAllAppsOnNotCompliance", false));
                addPolicies(policies);
            } else {
                settings.putComplianceValue("osVersion", true);
                settings.setComplianceOsHideAllApps(false);
                removePolicies(policies);
            }

        } catch (JSONException e) {
            AppLogger.warn(TAG, "JSONException in checkVersionCompliance: " + e.getMessage());
        }
    }

    /**
     * Notifies user about violation via notification call with singular id of the violation to
     * prevent duplicate posts.
     * Activity notification to open a detailed dialog with violation information.
     *
     * @param dummyActivityIntent the intent which shows dialog with details about violation.
     * @param type                the type of violation.
     * @param infoObject          additional information about type of violation.
     * @param violationId         the violation object id that has been violated.
     */
    private void notifyViolation(Intent dummyActivityIntent, String type, JSONObject infoObject,
                                 String violationId) {
        NotificationHelper notificationHelper = new NotificationHelper(context,
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        // The notification id is the hash of the violation id concatenated with the type.
        // Re-alerts for the same violation and type replace their own notification, while
        // different types appear side by side.
        int notificationID = computeViolationId(type, violationId);

        // Each known type maps to a fixed message resource. An unrecognised type posts no
        // notification, although the dialog activity is still started by the caller.
        if (VIOLATION_SIM_CHANGE.equals(type)) {
            notificationHelper.showActivityNotificationFromResources(
                    dummyActivityIntent, notificationID, R.string.violation_alarm_title,
                    R.string.violation_sim_alert_message, android.R.drawable.ic_dialog_info);
        } else if (VIOLATION_ROOT.equals(type)) {
            notificationHelper.showActivityNotificationFromResources(
                    dummyActivityIntent, notificationID, R.string.violation_alarm_title,
                    R.string.violation_root_alert_message, android.R.drawable.ic_dialog_info);
        } else if ("appInstallation".equals(type)) {
            notificationHelper.showActivityNotificationFromResources(
                    dummyActivityIntent, notificationID, R.string.violation_alarm_title,
                    R.string.violation_install_alert_message, android.R.drawable.ic_dialog_info);
        } else if ("appUninstallation".equals(type)) {
            notificationHelper.showActivityNotificationFromResources(
                    dummyActivityIntent, notificationID, R.string.violation_alarm_title,
                    R.string.violation_uninstall_alert_message, android.R.drawable.ic_dialog_info);
        } else if ("fakeGPS".equals(type)) {
            notificationHelper.showActivityNotificationFromResources(
                    dummyActivityIntent, notificationID, R.string.violation_alarm_title,
                    R.string.violation_fake_gps_app_installed_alert_message, android.R.drawable.ic_dialog_info);
        } else if ("adminDeactivation".equals(type)) {
            notificationHelper.showActivityNotificationFromResources(
                    dummyActivityIntent, notificationID, R.string.violation_alarm_title,
                    R.string.violation_device_admin_deactivated_alert_message, android.R.drawable.ic_dialog_info);
        } else if (OS_VERSION_LIMIT_EXCEEDING.equals(type)) {
            notificationHelper.showActivityNotificationFromResources(
                    dummyActivityIntent, notificationID, R.string.violation_alarm_title,
                    R.string.osNotCompliant, android.R.drawable.ic_dialog_info);
        } else if (DATA_LIMIT_EXCEEDING.equals(type)) {
            // For quota types the message is formatted from the info payload. A null infoObject
            // throws inside the try, and the catch posts the same message with "?" placeholders.
            try {
                String usedPercent = infoObject.optString("usedPercent", "?");
                String quotaPercent = infoObject.optString("quotaPercent", "?");
                notificationHelper.showActivityNotificationWithText(
                        dummyActivityIntent, notificationID, R.string.violation_alarm_title,
                        context.getString(R.string.quota_violation, usedPercent, quotaPercent), android.R.drawable.ic_dialog_info);
            } catch (Exception e) {
                Log.e(TAG, "getViolationMessageByType: ", e);
                notificationHelper.showActivityNotificationWithText(
                        dummyActivityIntent, notificationID, R.string.violation_alarm_title,
                        context.getString(R.string.quota_violation,
                                "?", "?"), android.R.drawable.ic_dialog_info);
            }

        } else if (CALL_LIMIT_EXCEEDING.equals(type)) {
            try {
                // For calls "usedPercent" actually carries used minutes and "quotaPercent" the
                // quota in minutes, as built in checkQuotaViolation.
                String usedPercent = infoObject.optString("usedPercent", "?");
                String quotaPercent = infoObject.optString("quotaPercent", "?");
                notificationHelper.showActivityNotificationWithText(
                        dummyActivityIntent, notificationID, R.string.violation_alarm_title,
                        context.getString(R.string.call_limit_violation, usedPercent, quotaPercent), android.R.drawable.ic_dialog_info);
            } catch (Exception e) {
                Log.e(TAG, "getViolationMessageByType: ", e);
                notificationHelper.showActivityNotificationWithText(
                        dummyActivityIntent, notificationID, R.string.violation_alarm_title,
                        context.getString(R.string.call_limit_violation, "?", "?"),
                        android.R.drawable.ic_dialog_info);
            }
        } else if (SMS_LIMIT_EXCEEDING.equals(type)) {
            try {
                // For SMS the two values are the message count and the quota count.
                String usedPercent = infoObject.optString("usedPercent", "?");
                String quotaPercent = infoObject.optString("quotaPercent", "?");
                notificationHelper.showActivityNotificationWithText(
                        dummyActivityIntent, notificationID, R.string.violation_alarm_title,
                        context.getString(R.string.sms_limit_violation, usedPercent, quotaPercent), android.R.drawable.ic_dialog_info);
            } catch (Exception e) {
                Log.e(TAG, "getViolationMessageByType: ", e);
                notificationHelper.showActivityNotificationWithText(
                        dummyActivityIntent, notificationID, R.string.violation_alarm_title,
                        context.getString(R.string.sms_limit_violation, "?", "?"), android.R.drawable.ic_dialog_info);
            }
        }

    }

    /**
     * Totals call duration in seconds for the current user between start and end. A null or empty
     * result gives 0.
     */
    private long sumCallUsage(long start, long end) {
        long totalUsage = 0L;
        CallStatsDatabase statsDatabase = new CallStatsDatabase(context);
        List<CallStat> callStats = statsDatabase.getSummaryBetween(start, end, settings.getUserName());

        if (callStats != null && !callStats.isEmpty()) {
            for (CallStat stat : callStats) {
                totalUsage += stat.getDuration();
            }
        }
        return totalUsage;
    }

    /**
     * Suffixes the id per quota type, so one violation's data, call and SMS levels are stored
     * separately. A null or other type returns the raw id.
     */
    private String buildQuotaKey(String id, String type) {
        String buildedId = id;
        if (type != null) {
            if (type.equals(DATA_LIMIT_EXCEEDING)) {
                buildedId = id + "_data";
            } else if (type.equals(CALL_LIMIT_EXCEEDING)) {
                buildedId = id + "_call";
            } else if (type.equals(SMS_LIMIT_EXCEEDING)) {
                buildedId = id + "_sms";
            }
        }
        return buildedId;
    }

    /**
     * Sums mobile bytes sent and received for the current user in the window. A null or empty
     * result gives 0.
     */
    private long sumDataUsage(long start, long end) {
        long upload = 0L;
        long download = 0L;
        NetworkUsageDatabase usageDatabase = new NetworkUsageDatabase(context);
        List<UsageSnapshot> usageSnapshots = usageDatabase.getSummaryBetween(start, end, settings.getUserName());

        if (usageSnapshots != null && !usageSnapshots.isEmpty()) {
            for (UsageSnapshot usageSnapshot : usageSnapshots) {
                upload += usageSnapshot.getAltMobileSent();
                download += usageSnapshot.getAltMobileReceived();
            }
        }
        return upload + download;
    }

    /**
     * Clamps the billing day to the current month's length. Calendar.MONTH 1 is February, so days
     * 29 to 31 become 28 or 29. Day 31 becomes 30 in a 30-day month. Any other value, e.g. 30 in
     * April, is returned as is.
     */
    private int getEffectiveBillingDay(int billingDate) {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.DAY_OF_MONTH, 1);
        int maxDay;

        int month = now.get(Calendar.MONTH);

        if (billingDate >= 29 && month == 1) {
            maxDay = now.getActualMaximum(Calendar.DAY_OF_MONTH);
            return maxDay;
        }

        if (billingDate == 31) {
            return maxDay = now.getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        return billingDate;
    }

    /**
     * Returns the last reported quota percentage for this violation and type, or -1 when nothing
     * is stored or the billing period has ended since it was saved.
     */
    private float getLastQuotaLimit(String id, String type, long nowMillis, int billingDay) {
        float lastQuota = -1.0F;
        String key = buildQuotaKey(id, type);
        String prefValue = settings.getPrefValue(key);

        if (prefValue == null || prefValue.isEmpty()) {
            return lastQuota;
        }

        try {
            JSONObject json = new JSONObject(prefValue);
            long lastQuotaSavedDate = json.optLong(LAST_QUOTA_DATE_KEY);

            Calendar calDate = Calendar.getInstance();
            calDate.setTimeInMillis(lastQuotaSavedDate);

            Calendar nowDate = Calendar.getInstance();
            nowDate.setTimeInMillis(nowMillis);

            nowDate = Calendar.getInstance();
            nowDate.setTimeInMillis(nowMillis);
            // The period end is this month's effective billing day at 23:59:59.999. If the saved
            // date lies after it, the end moves one month ahead.
            nowDate.set(Calendar.HOUR_OF_DAY, 23);
            nowDate.set(Calendar.MINUTE, 59);
            nowDate.set(Calendar.SECOND, 59);
            nowDate.set(Calendar.MILLISECOND, 999);
            nowDate.set(Calendar.DATE, getEffectiveBillingDay(billingDay));

            // Example with billing day 15: saved on the 16th and checked on the 20th, the end
            // becomes next month's 15th and the stored value is returned. Saved on the 10th and
            // checked on the 16th, now is past the end, so the value resets.
            if (lastQuotaSavedDate > nowDate.getTimeInMillis()) {
                nowDate.set(Calendar.MONTH, nowDate.get(Calendar.MONTH) + 1);
            }

            if (nowMillis > nowDate.getTimeInMillis()) {
                // billing period ended, reset
                JSONObject resetValues = new JSONObject();
                // The reset writes the current time with value -1, so the next check starts a
                // fresh period and the first alert waits for the configured limit again.
                resetValues.put(LAST_QUOTA_DATE_KEY, nowMillis);
                resetValues.put(LAST_QUOTA_VALUE_KEY, -1.0);
                settings.putSettingsString(key, resetValues.toString());
                return lastQuota;
            }

            lastQuota = (float) json.getDouble(LAST_QUOTA_VALUE_KEY);

        } catch (JSONException e) {
            AppLogger.warn(TAG, "JSONException in getLastQuotaLimit: " + e.getMessage());
        }

        return lastQuota;
    }

    /**
     * Stable int from the concatenated strings; see notifyViolation for how it is used.
     */
    private int computeViolationId(String type, String violationId) {
        return (violationId + type).hashCode();
    }

    private JSONObject prepareSimChangeJson(String curSim, String lastSim) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("currentSim", curSim);
        json.put("lastSim", lastSim);
        return json;
    }

    /**
     * Counts messages for the current user in the window. A null or empty result gives 0.
     */
    private long sumSmsUsage(long start, long end) {
        long usage = 0L;
        SmsStatsDatabase statsDatabase = new SmsStatsDatabase(context);
        List<SmsStat> callStats = statsDatabase.getSummaryBetween(start, end, settings.getUserName());

        if (callStats != null && !callStats.isEmpty()) {
            for (SmsStat stat : callStats) {
                usage += stat.getCount();
            }
        }
        return usage;
    }

    /**
     * Mutates each JSONObject in the array in place, prefixing its _id with "violation_". The
     * prefixed JSON is what addPolicies then stores. The first parse failure stops the loop and is
     * reported, but the policies parsed before it are still returned.
     */
    private List<Policy> getViolationPolicies(JSONArray policiesJson) {
        List<Policy> policies = new ArrayList<>();

        if (policiesJson != null && policiesJson.length() != 0) {
            try {
                for (int i = 0; i < policiesJson.length(); i++) {
                    JSONObject object = policiesJson.getJSONObject(i);
                    object.put("_id", "violation_" + object.get("_id"));
                    policies.add(new Policy(object, POLICY_TYPE_PROFILE, 1));
                }
            } catch (JSONException | InvalidPolicyException | ParseException e) {
                AppLogger.error(TAG, "getViolationPolicies: ", e);
                Util.reportExceptionToAcra(e, context);
            }
        }

        return policies;
    }

    /**
     * True only when the package requests ACCESS_MOCK_LOCATION and is not this app itself. An
     * unknown package or any other error yields false after logging.
     */
    private boolean hasMockLocationApp(String packageNameCurrent) {
        PackageManager pm = context.getPackageManager();

        try {
            PackageInfo pi = pm.getPackageInfo(packageNameCurrent, PackageManager.GET_PERMISSIONS);
            String[] permissions = pi.requestedPermissions;

            if (permissions != null) {
                for (String permissionName : permissions) {
                    if (android.Manifest.permission.ACCESS_MOCK_LOCATION.equals(permissionName) &&
                            !packageNameCurrent.equals(context.getPackageName())) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.warnWithThrowable(TAG, "Got NameNotFoundException ", e);
        } catch (Exception e) {
            AppLogger.error(TAG, "Got exception ", e);
        }

        return false;
    }

    /**
     * Looks up the currently applied policies carrying the matching blacklist feature and asks
     * InstallBlacklistManager whether the package is on them. Any type other than installation or
     * uninstallation yields false.
     */
    private boolean isBlacklisted(String type, String packageName) {
        InstallBlacklistManager blacklistManager = new InstallBlacklistManager(context);

        if (type.equals("appInstallation")) {
            List<Policy> policyList = PolicyManager.getPoliciesWithFeature("install_blacklists");
            return blacklistManager.isInstallBlacklisted(policyList, packageName);
        } else if (type.equals("appUninstallation")) {
            List<Policy> policyList = PolicyManager.getPoliciesWithFeature("uninstall_blacklists");
            return blacklistManager.isUninstallBlacklisted(policyList, packageName);
        }

        return false;
    }

    /**
     * Stored strings already carry the "violation_" prefix, so they are parsed directly and not
     * re-prefixed. Each entry is dropped from the settings list and, if present, from the policy
     * store. Parse errors propagate to the caller.
     */
    public void removeStoredPolicies(List<String> storedPolicies) throws JSONException, InvalidPolicyException, ParseException {
        if (policyStore == null) {
            policyStore = new PolicyManager(context);
        }

        for (int i = 0; i < storedPolicies.size(); i++) {
            JSONObject json = new JSONObject(storedPolicies.get(i));
            Policy policy = new Policy(json, POLICY_TYPE_PROFILE, 1);
            AppLogger.info(TAG, "Remove policy: " + policy);
            settings.removeViolationPolicy(json.toString());
            if (policyStore.hasPolicyId(policy.getPolicyId()))
                policyStore.removePolicy(policy.getPolicyId());
        }
    }

    /**
     * The first parameter carries the violation type. The request is queued on the per-user
     * client, and the root or SIM "sent" flag is then set so those paths know the post went out.
     */
    public void sendViolationRequest(String serverIsNotifiedBy, JSONObject infoJson, String violationId) {
        ViolationAlarmClient.getInstanceForUser(context).enqueue(new ViolationAlarmRequest(
                serverIsNotifiedBy, infoJson, violationId
        ));
        if (serverIsNotifiedBy.equals(VIOLATION_ROOT)) {
            settings.setRootStatusSend(true);
        } else if (serverIsNotifiedBy.equals(VIOLATION_SIM_CHANGE)) {
            settings.setLastSimViolationSend(true);
        }
    }

    /**
     * Applies device actions configuration for the server is notified by
     *
     * @param actions   The list of actions to be applied by client device
     * @param type      The type of notified
     * @param infoJson  The violation informative extra info json object
     * @param profileId The profile id which has the violation object
     * @throws JSONException Throws exception if got actions is not a valid JsonObject
     */
    public void applyDeviceActions(JSONObject actions, String type,
                                   JSONObject infoJson, String profileId) throws JSONException {
        // A rule without an actions object is valid but triggers no device reaction. Each flag is
        // tested independently, so one violation can both show a dialog and lock the device.
        if (actions == null) {
            AppLogger.warn(TAG, "Actions can not be null at applyDeviceActions");
            return;
        }

        // showAlertDialog also posts the status-bar notification, so the notification appears only
        // when the dialog action is enabled.
        if (actions.has("dialogueOnDevice") && actions.getBoolean("dialogueOnDevice")) {
            showAlertDialog(type, infoJson, profileId);
        }
        if (actions.has("lockTheDevice") && actions.getBoolean("lockTheDevice")) {
            lockDevice();
        }
    }

    /**
     * Applies notification to the configured source.
     *
     * @param notifyBy  The type of notification to be applied by client device
     * @param type      The type of notified
     * @param infoJson  The violation informative extra info json object
     * @param profileId The profile id which has the violation object
     * @throws JSONException Throws exception if got actions is not a valid JsonObject
     */
    public void applyServerNotify(JSONObject notifyBy, String type, String profileId,
                                  JSONObject infoJson) throws JSONException {

        // "post" and "log" are independent; either, both or neither may be enabled.
        if (notifyBy == null) {
            AppLogger.warn(TAG, "Notify type can not be null at applyServerNotify");
            return;
        }

        if (notifyBy.has("post") && notifyBy.getBoolean("post")) {
            // For SIM violations the payload is saved and marked unsent before posting, so
            // checkSimChange can resend it on a later run if it is never marked sent.
            if (type.equals(VIOLATION_SIM_CHANGE)) {
                settings.setLastSimViolationSend(false);
                settings.setLastSimViolationLast(infoJson.toString());
            }
            sendViolationRequest(type, infoJson, profileId);
        }

        if (notifyBy.has("log") && notifyBy.getBoolean("log")) {
            if (violationLogger == null) {
                violationLogger = new DeviceStateReporter(context);
            }
            violationLogger.logViolation(type, infoJson, profileId);
        }
    }

    /**
     * Computes quota percent for quota related violations
     *
     * @param usage The usage value to be computed over quota percent
     * @param quota The device quota value selected for the violation
     * @param type  The type of violation
     * @return The quota percent for used usage over quota
     */
    public float computeQuotaPercent(long usage, int quota, String type) {
        float periodQuotaPercent;

        // The data quota is in MB, so it is converted to bytes: 524288000 bytes against a 1000 MB
        // quota gives 50. The call quota is in minutes, converted to seconds. SMS compares counts
        // directly. A quota of 0 gives Infinity, or NaN with zero usage, because float division
        // does not throw.
        if (DATA_LIMIT_EXCEEDING.equals(type)) {
            // make calculation in mb
            periodQuotaPercent = usage / (quota * 1024f * 1024f) * 100;
        } else if (CALL_LIMIT_EXCEEDING.equals(type)) {
            // make calculation in minutes
            periodQuotaPercent = usage / (quota * 60f) * 100;
        } else {
            periodQuotaPercent = usage / (quota * 1f) * 100;
        }

        return periodQuotaPercent;
    }

    /**
     * Gets the usage value in a period for the actual date
     *
     * @param billingDate The date the usage value began count
     * @param type        The type of violation
     * @return The usage value of the specified type in specified period
     */
    public long getPeriodUsage(int billingDate, String type) {
        // The window runs from one billing day to the next, each at midnight. On the 10th with
        // billing day 15, it runs from last month's 15th to this month's 15th. On the 20th it runs
        // from this month's 15th to next month's. Lenient Calendar rolls month -1 or +1 across
        // years.
        Calendar now = Calendar.getInstance();
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        if (billingDate > now.get(Calendar.DAY_OF_MONTH)) {
            end.set(now.get(Calendar.YEAR), end.get(Calendar.MONTH), billingDate, 0, 0, 0);
            start.set(now.get(Calendar.YEAR), start.get(Calendar.MONTH) - 1, billingDate, 0, 0, 0);
        } else {
            start.set(now.get(Calendar.YEAR), start.get(Calendar.MONTH), billingDate, 0, 0, 0);
            end.set(now.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1, billingDate, 0, 0, 0);
        }

        // A null, empty or unknown type sums nothing and returns -1.
        if (type != null && !type.isEmpty()) {
            if (type.equals(DATA_LIMIT_EXCEEDING)) {
                return sumDataUsage(start.getTimeInMillis(), end.getTimeInMillis());
            } else if (type.equals(CALL_LIMIT_EXCEEDING)) {
                return sumCallUsage(start.getTimeInMillis(), end.getTimeInMillis());
            } else if (type.equals(SMS_LIMIT_EXCEEDING)) {
                return sumSmsUsage(start.getTimeInMillis(), end.getTimeInMillis());
            }
        }

        return -1;
    }

    /**
     * Reports call and SMS usage (not data) for each applied policy that enables those causes. A
     * cause qualifies when "value" is true and any one of the quota keys is present. Call usage is
     * in seconds, SMS usage is a count, and both use the same billing window as the violation
     * checks.
     */
    public List<UsageLimit> getMonthlyUsages() {
        PolicyManager policyManager = new PolicyManager(context);
        List<String> appliedPolicies = policyManager.getAppliedPolicies();

        List<UsageLimit> usageLimits = new ArrayList<>();

        for (String appliedPolicy : appliedPolicies) {
            try {
                JSONObject policy = new JSONObject(appliedPolicy);
                JSONObject causes = policy.getJSONObject("causes");
                String policyId = policy.getString("_id");
                String policyName = policy.getString("name");

                if (causes.has(CALL_LIMIT_EXCEEDING)) {
                    JSONObject constraint = causes.getJSONObject(CALL_LIMIT_EXCEEDING);
                    if (constraint.has("value") && constraint.getBoolean("value")) {
                        JSONObject data = constraint.getJSONObject("data");
                        if (data.has("quota") || data.has("quotaLimitPercent") || data.has("billingDate")) {
                            int quota = data.optInt("quota");
                            int billingDate = data.optInt("billingDate");
                            long used = getPeriodUsage(billingDate, CALL_LIMIT_EXCEEDING);

                            usageLimits.add(new UsageLimit(policyId, policyName, CALL_LIMIT_EXCEEDING, quota, used, billingDate));
                        }
                    }
                }

                if (causes.has(SMS_LIMIT_EXCEEDING)) {
                    JSONObject constraint = causes.getJSONObject(SMS_LIMIT_EXCEEDING);
                    if (constraint.has("value") && constraint.getBoolean("value")) {
                        JSONObject data = constraint.getJSONObject("data");
                        if (data.has("quota") || data.has("quotaLimitPercent") || data.has("billingDate")) {
                            int quota = data.optInt("quota");
                            int billingDate = data.optInt("billingDate");
                            long used = getPeriodUsage(billingDate, SMS_LIMIT_EXCEEDING);
                            usageLimits.add(new UsageLimit(policyId, policyName, SMS_LIMIT_EXCEEDING, quota, used, billingDate));
                        }
                    }
                }


            } catch (JSONException e) {
                // A malformed policy is logged and skipped; the usages already collected from
                // other policies are still returned.
                AppLogger.error(TAG, "JSONException in getMonthlyUsagesForDeviceInfo: " + e.getMessage(), e);
            }
        }

        return usageLimits;
    }

    /**
     * The key names stay "usedPercent"/"quotaPercent" for every quota type, because
     * notifyViolation reads exactly these keys.
     */
    public JSONObject prepareQuotaViolationJson(int usedPercent, int allocatedQuota) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("usedPercent", usedPercent);
        json.put("quotaPercent", allocatedQuota);
        return json;
    }

    /**
     * Bounds that were not configured arrive as null and are left out of the payload.
     */
    public JSONObject prepareOsVersionJson(String currentVersion, String osVersionMin,
                                           String osVersionMax) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("osVersionCurrent", currentVersion);
        if (osVersionMin != null) {
            json.put("osVersionMin", osVersionMin);
        }
        if (osVersionMax != null) {
            json.put("osVersionMax", osVersionMax);
        }
        return json;
    }

    /**
     * Runs the periodic checks in order: SIM, data, call, SMS, then OS version. A JSONException,
     * e.g. a missing "causes" or "_id", skips every check not yet run.
     */
    public void handleViolation() {

        if (this.violationJson == null) {
            AppLogger.warn(TAG, "Empty violation string!");
            return;
        }

        try {
            JSONObject violation = new JSONObject(this.violationJson);
            JSONObject causes = violation.getJSONObject("causes");

            JSONObject serverIsNotifiedBy = violation.optJSONObject("serverIsNotifiedBy");
            JSONObject actions = violation.optJSONObject("actions");
            JSONArray policiesList = violation.optJSONArray("policies");
            String violationId = violation.getString("_id");

            // The SIM cause is a plain boolean, whereas the quota and version causes are objects
            // with "value" and "data".
            if (causes.has(VIOLATION_SIM_CHANGE) &&
                    causes.getBoolean(VIOLATION_SIM_CHANGE)) {
                checkSimChange(serverIsNotifiedBy, actions, violationId);
            }

            if (causes.has(DATA_LIMIT_EXCEEDING)) {
                JSONObject limits = causes.getJSONObject(DATA_LIMIT_EXCEEDING);
                if (limits.has("value") && limits.getBoolean("value")) {
                    checkQuotaViolation(serverIsNotifiedBy, actions, violationId,
                            limits.getJSONObject("data"), DATA_LIMIT_EXCEEDING,
                            policiesList);
                }
            }

            if (causes.has(CALL_LIMIT_EXCEEDING)) {
                JSONObject limits = causes.getJSONObject(CALL_LIMIT_EXCEEDING);
                if (limits.has("value") && limits.getBoolean("value")) {
                    // Call and SMS checks get no policy array, so addPolicies treats the list as
                    // empty and removes any stored violation policies left over.
                    checkQuotaViolation(serverIsNotifiedBy, actions, violationId,
                            limits.getJSONObject("data"), CALL_LIMIT_EXCEEDING, null);
                }
            }

            if (causes.has(SMS_LIMIT_EXCEEDING)) {
                JSONObject limits = causes.getJSONObject(SMS_LIMIT_EXCEEDING);
                if (limits.has("value") && limits.getBoolean("value")) {
                    checkQuotaViolation(serverIsNotifiedBy, actions, violationId,
                            limits.getJSONObject("data"), SMS_LIMIT_EXCEEDING, null);
                }
            }

            if (causes.has(OS_VERSION_LIMIT_EXCEEDING)) {
                JSONObject limits = causes.getJSONObject(OS_VERSION_LIMIT_EXCEEDING);
                // The OS rule is recorded as existing even when its "value" is false, so the
                // existence flag is set independently of whether the check runs.
                settings.setComplianceOsExist(true);
                if (limits.has("value") && limits.getBoolean("value")) {
                    checkVersionCompliance(serverIsNotifiedBy, actions, violationId,
                            limits.getJSONObject("data"), OS_VERSION_LIMIT_EXCEEDING, policiesList);
                }
            }

        } catch (JSONException e) {
            AppLogger.error(TAG, "JSONException in handleViolation in handleViolation: " + e.getMessage(), e);
        }
    }

    /**
     * Handles one event-driven cause, which must be a boolean true in "causes". packageName is the
     * package involved, or the root detection reason for "root". Types not listed in the switch do
     * nothing.
     */
    public void handleViolationOfType(String violationType, String packageName) {
        if (this.violationJson == null) {
            AppLogger.warn(TAG, "Empty violation string!");
            return;
        }

        try {
            JSONObject violation = new JSONObject(this.violationJson);
            JSONObject causes = violation.getJSONObject("causes");
            JSONObject serverIsNotifiedBy = violation.optJSONObject("serverIsNotifiedBy");
            JSONObject actions = violation.optJSONObject("actions");
            String violationId = violation.getString("_id");

            if (causes.has(violationType) && causes.getBoolean(violationType)) {
                switch (violationType) {
                    case VIOLATION_SIM_CHANGE:
                        checkSimChange(serverIsNotifiedBy, actions, violationId);
                        break;
                    case VIOLATION_ROOT:
                        applyServerNotify(serverIsNotifiedBy, "root", violationId,
                                prepareRootViolationJson(packageName));
                        // Device actions for these types receive no info object, so the dialog
                        // intent carries no "info" extra.
                        applyDeviceActions(actions, "root", null, violationId);
                        break;
                    case "appInstallation":
                        // Install and uninstall events only count when the package is blacklisted
                        // by an applied policy.
                        if (isBlacklisted("appInstallation", packageName)) {
                            applyServerNotify(serverIsNotifiedBy, "appInstallation", violationId,
                                    preparePackageViolationJson(packageName));
                            applyDeviceActions(actions, "appInstallation", null, violationId);
                        }
                        break;
                    case "appUninstallation":
                        if (isBlacklisted("appUninstallation", packageName)) {
                            applyServerNotify(serverIsNotifiedBy, "appUninstallation", violationId,
                                    preparePackageViolationJson(packageName));
                            applyDeviceActions(actions, "appUninstallation", null, violationId);
                        }
                        break;
                    case "fakeGPS":
                        if (hasMockLocationApp(packageName)) {
                            applyServerNotify(serverIsNotifiedBy, "fakeGPS", violationId,
                                    preparePackageViolationJson(packageName));
                            applyDeviceActions(actions, "fakeGPS", null, violationId);
                        }
                        break;
                    case "adminDeactivation":
                        applyServerNotify(serverIsNotifiedBy, "adminDeactivation", violationId, new JSONObject());
                        applyDeviceActions(actions, "adminDeactivation", null, violationId);
                        break;
                }
            }

        } catch (JSONException e) {
            AppLogger.error(TAG, "JSONException in handleViolation in handleViolation with parameters: " + e.getMessage(), e);
        }
    }

    /**
     * Decides whether to alert and records the reported level. The first alert comes at the
     * configured percent, e.g. 80, and saves 80. Later alerts fire halfway to 100: 80 gives 90; if
     * 91 is then saved, the next is 95.5. Every alert also adds the violation policies.
     */
    public boolean shouldNotifyQuota(String violationId, int allocatedQuota,
                                     float usedQuota, int afterFullAlertPercent,
                                     int billingDay, String type, JSONArray policiesList) {
        boolean showNotification = false;
        long nowMillis = System.currentTimeMillis();

        float lastQuota = getLastQuotaLimit(violationId, type, nowMillis, billingDay);

        if (lastQuota < 0) {
            if (usedQuota >= allocatedQuota) {
                showNotification = true;
                saveLastQuotaLimit(violationId, type, nowMillis, allocatedQuota);
                addPolicies(policiesList);
            }
        } else {
            float nexValue = lastQuota + ((100 - lastQuota) / 2);

            // Once both levels reach 100, re-alerts need more than afterFullAlertPercent of extra
            // usage, e.g. last 100 with 10 waits for over 110. A negative setting never re-alerts.
            if (usedQuota >= 100 && lastQuota >= 100) {
                // if afterFullAlertPercent is negative it won't notify again

                if (afterFullAlertPercent >= 0 && usedQuota > (lastQuota + afterFullAlertPercent)) {
                    showNotification = true;
                    saveLastQuotaLimit(violationId, type, nowMillis, usedQuota);
                    addPolicies(policiesList);
                }
            } else if (usedQuota >= nexValue) {
                showNotification = true;
                saveLastQuotaLimit(violationId, type, nowMillis, usedQuota);
                addPolicies(policiesList);
            } else if (lastQuota > allocatedQuota && usedQuota < allocatedQuota) {
                saveLastQuotaLimit(violationId, type, nowMillis, -1.0F);
                removePolicies(policiesList);
            }
        }

        return showNotification;
    }

}
