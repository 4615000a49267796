/*
 * Turns a JSON policy summary string into ordered lists of KioskRow entries for display:
 * buildPolicyRows covers the kiosk settings, and buildViolationRows joins a causes title row with
 * the cause, action and server-notification rows. Each builder parses the string on its own and
 * catches JSONException. A malformed section therefore ends only that builder's list, and the rows
 * it added before the failure are kept. Row titles come from string resources found by the same
 * name as the JSON key through the shared context, and detail text is filled in from formatted
 * resources.
 */
package app.policy.ui;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.deskcenter.mobile.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolicyRowBuilder {
    /**
     * Used both for every resource lookup and, in buildPolicyRows, to read the device identifier
     * and stored user names; all row text comes from this context's resources.
     */
    private final Context context;

    public PolicyRowBuilder(Context context) {
        this.context = context;
    }

    /**
     * Resolves the resource id that Util.getResourceId finds for the key as a string-type name, so
     * each JSON key used as a title here needs a matching string resource.
     */
    private String getLocalizedString(String key) {
        int resId = Util.getResourceId(context, key, "string");
        return context.getString(resId);
    }

    /**
     * Same lookup as getLocalizedString, but the resource is used as a format string with i as its
     * argument; for example key quota with 500 fills that resource's placeholder with 500.
     */
    private String getFormattedInt(String key, int i) {
        int resId = Util.getResourceId(context, key, "string");
        return context.getString(resId, i);
    }

    /**
     * String-argument variant of getFormattedInt, used for the minimum and maximum OS version
     * lines.
     */
    private String getFormattedString(String key, String value) {
        int resId = Util.getResourceId(context, key, "string");
        return context.getString(resId, value);
    }

    /**
     * Returns an empty list when actions is missing or not an object; otherwise it gives one
     * actions title row followed by a row for each enabled flag.
     */
    private List<KioskRow> buildActionRows(String summaryContent) {
        List<KioskRow> rows = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(summaryContent);
            JSONObject actions = jsonObject.optJSONObject("actions");
            if (actions == null) {
                return rows;
            }
            boolean hasHeader = false;
            // has() before getBoolean avoids an exception for a missing flag; a flag that is
            // present but not boolean still throws and ends the list with the rows added so far.
            if (actions.has("dialogueOnDevice") && actions.getBoolean("dialogueOnDevice")) {
                rows.add(new KioskRow(context.getString(R.string.actions), "", true));
                rows.add(new KioskRow(getLocalizedString("dialogueOnDevice"), true));
                hasHeader = true;
            }
            if (actions.has("lockTheDevice") && actions.getBoolean("lockTheDevice")) {
                // hasHeader keeps the title row from being added twice: with both flags true the
                // list is title, dialogueOnDevice, lockTheDevice; with only lockTheDevice it is
                // title, lockTheDevice.
                if (!hasHeader) {
                    rows.add(new KioskRow(context.getString(R.string.actions), "", true));
                }
                rows.add(new KioskRow(getLocalizedString("lockTheDevice"), true));
            }
        } catch (JSONException e) {
            AppLogger.warn("PolicyRowDetailManager", "JSONException: " + e.getMessage());
        }
        return rows;
    }

    /**
     * Copies the array entries as strings in order; if one entry fails, the entries read before it
     * are returned and the rest are dropped.
     */
    private List<String> parseAllowedApps(JSONArray allowedApps) {
        List<String> appList = new ArrayList<>();
        try {
            for (int i = 0; i < allowedApps.length(); i++) {
                String allowedApp = allowedApps.getString(i);
                appList.add(allowedApp);
            }
        } catch (JSONException e) {
            AppLogger.error("PolicyRowDetailManager", "JSONException in getAllowedApps: " + e.getMessage());
        }
        return appList;
    }

    /**
     * Unlike the action and notify builders, this one uses getJSONObject, so a missing causes
     * object throws and the list comes back empty instead of the section being skipped.
     */
    private List<KioskRow> buildCauseRows(String summaryContent) {
        List<KioskRow> rows = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(summaryContent);
            JSONObject causes = jsonObject.getJSONObject("causes");
            // Each simple cause gives a title-only row when its flag is true; a false or absent
            // flag adds nothing.
            if (causes.has("root") && causes.getBoolean("root")) {
                rows.add(new KioskRow(getLocalizedString("root"), true));
            }
            if (causes.has("sim") && causes.getBoolean("sim")) {
                rows.add(new KioskRow(getLocalizedString("sim"), true));
            }
            if (causes.has("appInstallation") && causes.getBoolean("appInstallation")) {
                rows.add(new KioskRow(getLocalizedString("appInstallation"), true));
            }
            if (causes.has("appUninstallation") && causes.getBoolean("appUninstallation")) {
                rows.add(new KioskRow(getLocalizedString("appUninstallation"), true));
            }
            if (causes.has("fakeGPS") && causes.getBoolean("fakeGPS")) {
                rows.add(new KioskRow(getLocalizedString("fakeGPS"), true));
            }
            if (causes.has("adminDeactivation") && causes.getBoolean("adminDeactivation")) {
                rows.add(new KioskRow(getLocalizedString("adminDeactivation"), true));
            }
            // Quota causes are objects with a value flag and a data object; once value is true the
            // data object is required, and if it is missing the exception stops the list here.
            if (causes.has("dataLimitExceeding")) {
                JSONObject data = causes.getJSONObject("dataLimitExceeding");
                if (data.has("value") && data.getBoolean("value")) {
                    JSONObject dataObj = data.getJSONObject("data");
                    String details = buildQuotaDetail(dataObj);
                    rows.add(new KioskRow(getLocalizedString("dataLimitExceeding"), details));
                }
            }
            if (causes.has("callLimitExceeding")) {
                JSONObject data = causes.getJSONObject("callLimitExceeding");
                if (data.has("value") && data.getBoolean("value")) {
                    JSONObject dataObj = data.getJSONObject("data");
                    String details = buildQuotaDetail(dataObj);
                    rows.add(new KioskRow(getLocalizedString("callLimitExceeding"), details));
                }
            }
            if (causes.has("smsLimitExceeding")) {
                JSONObject data = causes.getJSONObject("smsLimitExceeding");
                if (data.has("value") && data.getBoolean("value")) {
                    JSONObject dataObj = data.getJSONObject("data");
                    String details = buildQuotaDetail(dataObj);
                    rows.add(new KioskRow(getLocalizedString("smsLimitExceeding"), details));
                }
            }
            // The OS version cause has the same value and data shape as the quota causes but uses
            // its own detail builder.
            if (causes.has("osVersion")) {
                JSONObject data = causes.getJSONObject("osVersion");
                if (data.has("value") && data.getBoolean("value")) {
                    JSONObject dataObj = data.getJSONObject("data");
                    String details = buildOsVersionDetail(dataObj);
                    rows.add(new KioskRow(getLocalizedString("osVersion"), details));
                }
            }
        } catch (JSONException e) {
            AppLogger.error("TAG", "JSONException: " + e.getMessage());
        }
        return rows;
    }

    /**
     * Always produces four newline-joined lines in this fixed order. optInt returns 0 for a
     * missing or non-numeric field, so an empty data object yields four lines, each formatted with
     * 0.
     */
    private String buildQuotaDetail(JSONObject dataObj) {
        int quota = dataObj.optInt("quota");
        int quotaLimitPercent = dataObj.optInt("quotaLimitPercent");
        int billingDate = dataObj.optInt("billingDate");
        int afterFullAlertPercent = dataObj.optInt("afterFullAlertPercent");
        List<String> parts = new ArrayList<>();
        parts.add(getFormattedInt("quota", quota));
        parts.add(getFormattedInt("quotaLimitPercent", quotaLimitPercent));
        parts.add(getFormattedInt("billingDate", billingDate));
        parts.add(getFormattedInt("afterFullAlertPercent", afterFullAlertPercent));
        return TextUtils.join("\n", parts);
    }

    /**
     * Only bounds that are present get a line, and the hide-apps line appears only when that flag
     * is true. For example, a minimum alone with the flag false gives a single line, and none of
     * them gives an empty detail string.
     */
    private String buildOsVersionDetail(JSONObject dataObj) {
        String osVersionMin = dataObj.optString("osVersionMin", null);
        String osVersionMax = dataObj.optString("osVersionMax", null);
        boolean hideAllApps = dataObj.optBoolean("hideAllAppsOnNotCompliance", false);
        List<String> parts = new ArrayList<>();
        if (osVersionMin != null) {
            parts.add(getFormattedString("osVersionMin", osVersionMin));
        }
        if (osVersionMax != null) {
            parts.add(getFormattedString("osVersionMax", osVersionMax));
        }
        if (hideAllApps) {
            parts.add(getLocalizedString("hideAllAppsOnNotCompliance"));
        }
        return TextUtils.join("\n", parts);
    }

    /**
     * Same pattern as buildActionRows for the serverIsNotifiedBy object: one server_notify title
     * row ahead of the post and log rows, added once whichever flags are true.
     */
    private List<KioskRow> buildNotifyRows(String summaryContent) {
        List<KioskRow> rows = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(summaryContent);
            JSONObject notifyObject = jsonObject.optJSONObject("serverIsNotifiedBy");
            if (notifyObject == null) {
                return rows;
            }
            boolean hasHeader = false;
            if (notifyObject.has("post") && notifyObject.getBoolean("post")) {
                rows.add(new KioskRow(context.getString(R.string.server_notify), "", true));
                rows.add(new KioskRow(getLocalizedString("post"), true));
                hasHeader = true;
            }
            if (notifyObject.has("log") && notifyObject.getBoolean("log")) {
                if (!hasHeader) {
                    rows.add(new KioskRow(context.getString(R.string.server_notify), "", true));
                }
                rows.add(new KioskRow(getLocalizedString("log"), true));
            }
        } catch (JSONException e) {
            AppLogger.warn("PolicyRowDetailManager", "JSONException: " + e.getMessage());
        }
        return rows;
    }

    /**
     * Builds the policy settings rows in a fixed order, and only keys that are present add a row.
     * A JSONException, such as an allow flag that is not boolean, keeps the rows built before it
     * and drops the rest.
     */
    public List<KioskRow> buildPolicyRows(String summaryContent) {
        List<KioskRow> rows = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(summaryContent);
            if (jsonObject.has("description")) {
                rows.add(new KioskRow(context.getString(R.string.description), jsonObject.getString("description")));
            }
            if (jsonObject.has("kioskModeTitle")) {
                // Below Android N the serial placeholder is replaced by an empty string; on N and
                // above a null identifier shows as the literal text Null.
                String serialNum = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    AndroidHelper androidHelper = new AndroidHelper(context);
                    serialNum = Optional.ofNullable(androidHelper.getDeviceIdentifier(context)).orElse("Null");
                }
                // The title is shown with its serial, user and display name placeholders replaced.
                String kioskModeName = jsonObject.getString("kioskModeTitle").replaceAll("\\$serialnum\\$", serialNum)
                        .replace("$username$", Optional.ofNullable(new PrefManager(context).getUserName()).orElse(""))
                        .replace("$displayname$", Optional.ofNullable(new PrefManager(context).getDisplayName()).orElse(""));
                rows.add(new KioskRow(context.getString(R.string.kioskModeTitle), kioskModeName));
            }
            // Each allow setting is added with the boolean read from the JSON; a value that is
            // present but not boolean throws here.
            if (jsonObject.has("allowNavigationBar")) {
                rows.add(new KioskRow(getLocalizedString("allowNavigationBar"), jsonObject.getBoolean("allowNavigationBar")));

            }
            if (jsonObject.has("allowMultiWindowMode")) {
                rows.add(new KioskRow(getLocalizedString("allowMultiWindowMode"), jsonObject.getBoolean("allowMultiWindowMode")));
            }
            if (jsonObject.has("allowStatusBar")) {
                rows.add(new KioskRow(getLocalizedString("allowStatusBar"), jsonObject.getBoolean("allowStatusBar")));
            }
            if (jsonObject.has("allowSystemBar")) {
                rows.add(new KioskRow(getLocalizedString("allowSystemBar"), jsonObject.getBoolean("allowSystemBar")));
            }
            if (jsonObject.has("allowTaskManager")) {
                rows.add(new KioskRow(getLocalizedString("allowTaskManager"), jsonObject.getBoolean("allowTaskManager")));
            }
            if (jsonObject.has("allowAirCommandMode")) {
                rows.add(new KioskRow(getLocalizedString("allowAirCommandMode"), jsonObject.getBoolean("allowAirCommandMode")));
            }
            if (jsonObject.has("allowAirViewMode")) {
                rows.add(new KioskRow(getLocalizedString("allowAirViewMode"), jsonObject.getBoolean("allowAirViewMode")));
            }
            // These three settings are listed only on Android P and above, even when the summary
            // contains them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (jsonObject.has("allowNotifications")) {
                    rows.add(new KioskRow(getLocalizedString("allowNotifications"), jsonObject.getBoolean("allowNotifications")));
                }
                if (jsonObject.has("allowAndroidOverviewScreen")) {
                    rows.add(new KioskRow(getLocalizedString("allowAndroidOverviewScreen"), jsonObject.getBoolean("allowAndroidOverviewScreen")));
                }
                if (jsonObject.has("allowLockScreen")) {
                    rows.add(new KioskRow(getLocalizedString("allowLockScreen"), jsonObject.getBoolean("allowLockScreen")));
                }
            }

            // The null fallback covers a missing key; an empty string or the literal text null
            // also adds no row.
            if (jsonObject.has("autoStartApp")) {
                String packName = jsonObject.optString("autoStartApp", null);
                if (packName != null) {
                    if (!packName.equals("") && !packName.equals("null")) {
                        rows.add(new KioskRow(getLocalizedString("autoStartApp"), jsonObject.getString("autoStartApp")));
                    }
                }
            }
            // Package names from allowedApps are shown one per line in a single row; an empty
            // array still adds the row, with empty detail text.
            if (jsonObject.has("allowedApps")) {
                List<String> displayNames = new ArrayList<>();
                List<String> array = parseAllowedApps(jsonObject.getJSONArray("allowedApps"));
                displayNames.addAll(array);
                rows.add(new KioskRow(getLocalizedString("allowedApps"), TextUtils.join("\n", displayNames)));
            }
        } catch (JSONException e) {
            AppLogger.debug("PolicyRowDetailManager", "JSONException: " + e.getMessage());
        }
        return rows;
    }

    /**
     * Always starts with the causes title row, even when no cause is enabled, then appends the
     * causes, actions and notification rows in that order. Each helper parses the string
     * separately, so a failure in one section does not remove the others.
     */
    public List<KioskRow> buildViolationRows(String summaryContent) {
        List<KioskRow> rows = new ArrayList<>();
        rows.add(new KioskRow(context.getString(R.string.causes), "", true));
        rows.addAll(buildCauseRows(summaryContent));
        rows.addAll(buildActionRows(summaryContent));
        rows.addAll(buildNotifyRows(summaryContent));
        return rows;
    }
}
