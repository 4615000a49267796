package com.lannomex.android.bormdm.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.deskcenter.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A window for an alert raised from the background: type 0 offers the update at "url" (this
 * app's store page when empty), type 1 shows a policy violation of "violationType" with the
 * numbers in "info". The activity ends with the dialog.
 */
public class DummyAlertDialogActivity extends Activity {

    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showAlert(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        showAlert(intent);
    }

    private void showAlert(Intent intent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (intent.getIntExtra("type", 0) == 0) {
            final String url = intent.getStringExtra("url");
            builder.setTitle(R.string.update_alarm_title)
                    .setMessage(R.string.update_alarm_alert_message)
                    .setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            openUpdate(url);
                        }
                    })
                    .setNegativeButton(R.string.cancel_text, null);
        } else {
            builder.setTitle(R.string.violation_alarm_title)
                    .setMessage(violationMessage(intent.getStringExtra("violationType"), intent.getStringExtra("info")))
                    .setPositiveButton(R.string.answer_ok, null);
        }
        dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }

    private void openUpdate(String url) {
        Intent intent;
        if (url == null || url.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            // No app can open the link; the dialog simply closes.
        }
    }

    private String violationMessage(String type, String info) {
        JSONObject infoJson = new JSONObject();
        if (info != null) {
            try {
                infoJson = new JSONObject(info);
            } catch (JSONException e) {
                // Unreadable numbers are shown as "?".
            }
        }
        String used = infoJson.optString("usedPercent", "?");
        String quota = infoJson.optString("quotaPercent", "?");
        if (type == null) {
            return getString(R.string.violation_alarm_title);
        }
        switch (type) {
            case "sim":
                return getString(R.string.violation_sim_alert_message);
            case "root":
                return getString(R.string.violation_root_alert_message);
            case "appInstallation":
                return getString(R.string.violation_install_alert_message);
            case "appUninstallation":
                return getString(R.string.violation_uninstall_alert_message);
            case "fakeGPS":
                return getString(R.string.violation_fake_gps_app_installed_alert_message);
            case "adminDeactivation":
                return getString(R.string.violation_device_admin_deactivated_alert_message);
            case "osVersion":
                return getString(R.string.osNotCompliant);
            case "dataLimitExceeding":
                return getString(R.string.quota_violation, used, quota);
            case "callLimitExceeding":
                return getString(R.string.call_limit_violation, used, quota);
            case "smsLimitExceeding":
                return getString(R.string.sms_limit_violation, used, quota);
            default:
                return type;
        }
    }
}
