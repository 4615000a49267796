/*
 * Configures and drives an external SIP calling app from device-management settings. It decides
 * whether VoIP may be used, picks the VoIP server host, and sends an account-setup broadcast that
 * can carry TLS certificate paths. It also launches calls and reads or deletes that app's call-log
 * rows through a content provider. Most methods recreate the PrefManager before reading it,
 * because the constructor skips it when given a null context. canUseVoip gates the account and
 * launch methods, and getVoipServer falls back through custom, stored, policy and server-derived
 * hosts in that order.
 */
package app.callsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceSettingsBase;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.activities.VoipActivity;
import com.deskcenter.mobile.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VoipManager {

    private static final String TAG = "VoipManager";

    private Context context;
    /**
     * Preferences source; the constructor leaves it null for a null context, and the guarded
     * methods create it on first use.
     */
    private PrefManager settings;
    private NotificationHelper notificationHelper;
    private DeviceSettingsBase serverPolicy;

    public VoipManager(Context context) {
        this.context = context;
        if (context != null) {
            settings = new PrefManager(context);
        }
    }

    private static final String TLS_DATA = "tls_data";

    /**
     * Provider table holding the SIP app's call history, read by getCallLogs and cleared by the
     * delete methods.
     */
    public static final Uri callLogUri = Uri.parse("content://com.csipsimple.db/calllogs");

    /**
     * The certificate JSON is added only in secure mode, so a non-TLS account gets no tls_data
     * extra at all.
     */
    private void putTlsData(Intent accountIntent) {
        if (settings == null) {
            settings = new PrefManager(context);
        }

        if (settings.isVoipSecure()) {
            accountIntent.putExtra(TLS_DATA, getSecuritySettingsAsJson().toString());
        }
    }

    private String getVoipUrlFromMdm() {
        if (settings == null) {
            settings = new PrefManager(context);
        }

        String serverUrl = settings.getServerUrl();
        if (serverUrl != null && serverUrl.contains("//mdm")) {
            String url = serverUrl.replaceFirst("mdm", "voip");
            if (url.contains("voip")) {
                return stripScheme(url);
            }
        }

        return null;
    }

    /**
     * Returns the user-entered URL only when the use_custom_voip_url switch is on and the stored
     * value is non-empty; otherwise returns null.
     */
    private String getCustomVoipUrl() {
        if (settings == null) {
            settings = new PrefManager(context);
        }

        if (settings.getSettingsPrefs().getBoolean("use_custom_voip_url", false)) {
            String voipUrl = settings.getSettingsPrefs().getString("voip_url", null);
            if(voipUrl != null && !voipUrl.equals("")) {
                return voipUrl;
            }
        }

        return null;
    }

    /**
     * Builds the TLS extra from the CertificateStore file paths plus a fixed method and both
     * verification flags. On a JSONException it logs and returns whatever keys were already added.
     */
    private JSONObject getSecuritySettingsAsJson() {
        JSONObject json = new JSONObject();

        try {
            // CA ve sertifika bilgilerini JSON'a ekle
            json.put("ca_file", CertificateStore.caPemPath);
            json.put("cert_file", CertificateStore.clientCertPath);
            json.put("cert_pk_file", CertificateStore.clientKeyPath);

            // TLS metodu ve sunucu dogrulama bilgileri
            json.put("tls_method", "23");
            json.put("verify_server", true);
            json.put("verify_client", true);

        } catch (JSONException e) {
            AppLogger.warn(TAG, "JSONException in getSecuritySettingsAsJSON");
        }

        return json;
    }

    /**
     * Each "@" becomes "*", so "ana@site" turns into "ana*site"; a null username stays null. The
     * same value filters the call log, so accounts and log rows match.
     */
    private String getSipUsername() {
        String userName = settings.getUserName();
        if (userName != null) {
            userName = userName.replace("@", "*");
        }
        return userName;
    }

    /**
     * VoIP is allowed only when it is configured, and in secure mode only once the client
     * certificates are present.
     */
    private boolean canUseVoip() {

        if (settings == null) {
            settings = new PrefManager(context);
        }

        if (!settings.isVoipConfig()) {
            return false;
        }

        if(settings.isVoipSecure()) {
            CertificateStore cs = new CertificateStore();
            return cs.hasCertificates();
        }

        return true;
    }

    public void showVoipUrlUndefinedAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.voip_url_undefined_alert_title);
        builder.setMessage(R.string.voip_url_undefined_alert_message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AppLogger.debug(TAG, "Alert dialog cancelled.");
            }
        });
        Dialog dialog = builder.create();
        // The dialog is skipped for an activity that is finishing; a non-activity context shows it
        // unconditionally.
        if (context instanceof Activity) {
            if (!((Activity) context).isFinishing()) {
                dialog.show();
            }
        } else {
            dialog.show();
        }

    }

    /**
     * Returns this user's rows newest first, matching the name column against the SIP username. A
     * null cursor or no rows gives an empty list.
     */
    public List<CallLogEntry> getCallLogs() {
        List<CallLogEntry> callLogs = new ArrayList();
        String sipUsername = getSipUsername();
        Cursor c = this.context.getContentResolver().query(callLogUri, new String[]{"name", "numberlabel", "_id", "duration", "date", "number", "type", "name"}, "name=?", new String[]{sipUsername}, "date DESC");

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    int rowId = c.getInt(c.getColumnIndex("_id"));
                    int type = c.getInt(c.getColumnIndex("type"));
                    long duration = c.getLong(c.getColumnIndex("duration"));
                    long timestamp = c.getLong(c.getColumnIndex("date"));

                    String number = c.getString(c.getColumnIndex("number"));
                    CallLogEntry callLogEntry = new CallLogEntry(rowId, number, timestamp, duration, type);
                    callLogs.add(callLogEntry);
                } while (c.moveToNext());
            }
            // Closed after iteration so the provider cursor is released.
            c.close();
        }
        return callLogs;
    }

    /**
     * Resolution order: a non-empty custom URL when useCustom is set, then the stored VoIP URL,
     * then a fixed default host when the server policy is enabled. Last comes the host derived
     * from the management URL, which may be null.
     */
    public String getVoipServer(boolean useCustom) {
        if (serverPolicy == null) {
            serverPolicy = new DeviceSettingsBase();
        }

        if (settings == null) {
            settings = new PrefManager(context);
        }

        String voipUrl = settings.getVoipUrl();

        if (useCustom) {
            String customVoipUrl = this.getCustomVoipUrl();
            if(customVoipUrl != null && !customVoipUrl.equals("")) {
                return customVoipUrl;
            }
        }

        if (voipUrl != null && !voipUrl.equals("")) {
            return voipUrl;
        }

        if (serverPolicy.isEnabled()) {
            return "default.voip.vendor.example";
        }

        return getVoipUrlFromMdm();
    }

    /**
     * Starts the SIP app's home screen with the custom call action and the number in the tel
     * extra. It does nothing when canUseVoip fails and only logs if the activity cannot be found.
     */
    public void callWithCsipSimple(String telNumber) {
        if (!canUseVoip()) {
            return;
        }
        try {
            Intent csipCallIntent = new Intent("bor.intent.action.csipCall");

            csipCallIntent.setClassName("com.lannomex.android.borsecurevoip", "com.csipsimple.ui.SipHome");
            // Intent.FLAG_ACTIVITY_NEW_TASK is needed when starting an activity from a
            // non-activity context.
            csipCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            csipCallIntent.putExtra("tel", telNumber);
            this.context.startActivity(csipCallIntent);
        } catch (ActivityNotFoundException e) {
            AppLogger.error(TAG, "ActivityNotFoundException: " + e.getMessage());
        }
    }

    /**
     * Same component as callWithCsipSimple, but with the first-time action and no extras.
     */
    public void launchCsipFirstTime() {

        if (!canUseVoip()) {
            return;
        }

        try {
            Intent csipIntent = new Intent("com.lannomex.android.borcore.CSIPSIMPLE_FIRST_TIME");

            csipIntent.setClassName("com.lannomex.android.borsecurevoip", "com.csipsimple.ui.SipHome");
            csipIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(csipIntent);
        } catch (ActivityNotFoundException e) {
            AppLogger.error(TAG, "ActivityNotFoundException: " + e.getMessage());
        }
    }

    public String stripScheme(String url) {
        if (url.contains("https://")) {
            url = url.replaceAll("https://", "");
        } else if (url.contains("http://")) {
            url = url.replaceAll("http://", "");
        }
        return url;
    }

    /**
     * Sends the account-creation broadcast only when VoIP is usable and a server host resolves,
     * with custom URLs allowed. Receivers must hold CONFIGURE_SIP to get it.
     */
    public void addSipAccount() {
        if (!canUseVoip()) {
            return;
        }

        if (settings == null) {
            settings = new PrefManager(context);
        }

        String sipUsername = getSipUsername();
        String serverName = getVoipServer(true);

        if (serverName == null)
            return;

        String sipPass = "1234";
        Intent intent = new Intent("com.borsecure.intent.ADD_ACCOUNT");
        intent.putExtra("name", sipUsername);
        intent.putExtra("server_name", serverName);
        intent.putExtra("password", sipPass);

        putTlsData(intent);
        this.context.sendBroadcast(intent, "android.permission.CONFIGURE_SIP");
    }

    /**
     * Kurulum bildirimini gosterir.
     */
    public void showInstalledNotification() {
        NotificationManager notificationManager;

        notificationManager = (NotificationManager) this.context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The helper is built on first use and reused by later calls.
        if (notificationHelper == null)
            notificationHelper = new NotificationHelper(this.context, notificationManager);

        notificationHelper.showClassNotificationFromResources(VoipActivity.class, 46,
                R.string.voip_installed_info_notification_title,
                R.string.voip_installed_info_notification_message, android.R.drawable.ic_dialog_info);
    }

    /**
     * With no selection every call-log row is deleted; returns the provider's deleted-row count.
     */
    public int deleteAllCallLogs() {
        return this.context.getContentResolver().delete(callLogUri, null, null);
    }

    /**
     * Deletes one provider row by its _id. The id is an int, so the concatenated where clause
     * holds only digits.
     */
    public int deleteCallLog(CallLogEntry item) {
        String where = "_id=" + String.valueOf(item.getRowId());
        return this.context.getContentResolver().delete(callLogUri, where, null);
    }
}
