package com.lannomex.android.bormdm.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.BorSecureApp;
import com.lannomex.android.bormdm.app.PrefManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The kiosk home: in KIOSK it lists the apps the kiosk policy allows and pins itself (lock task);
 * in SINGLE_APP it opens the one app; DISABLE leaves lock task and closes.
 */
public class KioskActivity extends Activity {
    private static final String TAG = "KioskActivity";

    public enum KIOSK_TYPE {
        KIOSK,
        DISABLE,
        SINGLE_APP
    }

    private KIOSK_TYPE kioskType = KIOSK_TYPE.KIOSK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object type = getIntent().getSerializableExtra("kiosk_type");
        if (type instanceof KIOSK_TYPE) {
            kioskType = (KIOSK_TYPE) type;
        }
        if (kioskType == KIOSK_TYPE.DISABLE) {
            stopLockTaskSafely();
            finish();
            return;
        }
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setGravity(Gravity.CENTER_HORIZONTAL);
        if (kioskType == KIOSK_TYPE.SINGLE_APP) {
            addApp(list, getIntent().getStringExtra("single_app_package_name"));
        } else {
            JSONArray apps = allowedApps();
            for (int i = 0; i < apps.length(); i++) {
                addApp(list, apps.optString(i, null));
            }
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
        if (kioskType == KIOSK_TYPE.SINGLE_APP) {
            launch(getIntent().getStringExtra("single_app_package_name"));
        }
    }

    /** The "allowedApps" of the stored kiosk policy; the policy's auto-start app is opened too. */
    private JSONArray allowedApps() {
        String policy = new PrefManager(this).getKioskPolicy();
        if (policy == null || policy.isEmpty()) {
            return new JSONArray();
        }
        try {
            JSONObject json = new JSONObject(policy);
            String autoStart = json.optString("autoStartApp", "");
            if (!autoStart.isEmpty()) {
                launch(autoStart);
            }
            JSONArray apps = json.optJSONArray("allowedApps");
            return apps != null ? apps : new JSONArray();
        } catch (JSONException e) {
            AppLogger.warn(TAG, "Invalid kiosk policy: " + e.getMessage());
            return new JSONArray();
        }
    }

    private void addApp(LinearLayout list, final String packageName) {
        if (packageName == null) {
            return;
        }
        PackageManager pm = getPackageManager();
        CharSequence label = packageName;
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            label = pm.getApplicationLabel(info);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(v -> launch(packageName));
        list.addView(button);
    }

    private void launch(String packageName) {
        if (packageName == null || packageName.equals(getPackageName())) {
            return;
        }
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((BorSecureApp) getApplication()).setCurrentActivity(this);
        if (kioskType != KIOSK_TYPE.DISABLE) {
            try {
                startLockTask();
            } catch (RuntimeException e) {
                AppLogger.warn(TAG, "Cannot start lock task: " + e.getMessage());
            }
        }
    }

    @Override
    protected void onPause() {
        BorSecureApp app = (BorSecureApp) getApplication();
        if (app.getCurrentActivity() == this) {
            app.setCurrentActivity(null);
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The kiosk home stays; back does not leave it.
    }

    private void stopLockTaskSafely() {
        try {
            stopLockTask();
        } catch (RuntimeException e) {
            AppLogger.warn(TAG, "Cannot stop lock task: " + e.getMessage());
        }
    }
}
