package com.lannomex.android.bormdm.app.activities;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceAdminManager;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.SetupWizardHelper;
import com.deskcenter.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

import agreement.AgreementManager;
import app.permission.PermissionHelper;
import base.BaseActivity;
import enrollment.ActivityNavigator;
import enrollment.AutoEnrollManager;
import enrollment.EnrollmentCallback;
import enrollment.EnrollmentListener;
import enrollment.EnrollmentTask;
import enrollment.FcmEnroller;

/**
 * The login screen and the start of the app. The user types the server address, user name and
 * password; EnrollmentTask signs in and enrolls the device. A device provisioned with data for
 * the QR-code, zero-touch or Samsung Knox (KME) way enrolls on its own from that data. After
 * enrollment a pending agreement is shown for signing, the device admin is asked for, and the
 * user goes on to the permissions screen and the dashboard.
 */
public class EnrollmentActivity extends BaseActivity implements EnrollmentListener, View.OnClickListener {

    static final String ZERO_TOUCH_SERVER_URL = "EMM.android.mdm.app.zeroTouch.custom.serverUrl";
    static final String ZERO_TOUCH_ENROLL_TOKEN = "EMM.android.mdm.app.zeroTouch.custom.enrollToken";
    static final String KNOX_SERVER_URL = "EMM.android.mdm.app.knox.custom.serverUrl";
    static final String KNOX_ENROLL_TOKEN = "EMM.android.mdm.app.knox.custom.enrollToken";

    private static final int REQUEST_DEVICE_ADMIN = 2001;

    private EditText serverUrlEditText;
    private EditText userNameEditText;
    private EditText passwordEditText;
    private EditText codeEditText;
    private Button loginButton;
    private TextView messageTextView;
    private ProgressBar progressBar;
    private LinearLayout loginLayout;
    private LinearLayout agreementLayout;
    private TextView agreementNameTextView;
    private Button agreementShowButton;
    private Button agreementAcceptButton;

    private PrefManager prefs;
    private AndroidHelper helper;
    private ActivityNavigator navigator;
    private FcmEnroller fcmEnroller;
    private EnrollmentTask enrollmentTask;
    private boolean automaticEnrollmentTried;
    private boolean deviceAdminRequested;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enrollment);

        loginLayout = findViewById(R.id.enrollmentLoginLayout);
        serverUrlEditText = findViewById(R.id.enrollmentServerUrlEditText);
        userNameEditText = findViewById(R.id.enrollmentUserNameEditText);
        passwordEditText = findViewById(R.id.enrollmentPasswordEditText);
        codeEditText = findViewById(R.id.enrollmentCodeEditText);
        loginButton = findViewById(R.id.enrollmentLoginButton);
        messageTextView = findViewById(R.id.enrollmentMessageTextView);
        progressBar = findViewById(R.id.enrollmentProgressBar);
        agreementLayout = findViewById(R.id.enrollmentAgreementLayout);
        agreementNameTextView = findViewById(R.id.enrollmentAgreementNameTextView);
        agreementShowButton = findViewById(R.id.enrollmentAgreementShowButton);
        agreementAcceptButton = findViewById(R.id.enrollmentAgreementAcceptButton);

        loginButton.setOnClickListener(this);
        agreementShowButton.setOnClickListener(this);
        agreementAcceptButton.setOnClickListener(this);

        prefs = new PrefManager(this);
        helper = new AndroidHelper(this);
        navigator = new ActivityNavigator(this, prefs);
        fcmEnroller = new FcmEnroller(this);
        fcmEnroller.setActivity(this);

        String serverUrl = prefs.getServerUrl();
        if (!TextUtils.isEmpty(serverUrl)) {
            serverUrlEditText.setText(serverUrl);
        }
        String accountName = getIntent().getStringExtra("account_name");
        if (!TextUtils.isEmpty(accountName)) {
            userNameEditText.setText(accountName);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Shows what the enrollment state asks for: the agreement to sign, the next screen for an
     * enrolled device, or the login form (first trying the automatic ways).
     */
    public void refreshState() {
        if (isBusy()) {
            return;
        }
        if (prefs.getAgreementToBeSigned() != null && (prefs.isLoggedIn() || prefs.isInitialLoginCompleted())) {
            showAgreement();
            return;
        }
        if (prefs.isLoggedIn() && prefs.isEnrollSuccess()) {
            goOn();
            return;
        }
        showLogin();
        fcmEnroller.enroll();
        if (!automaticEnrollmentTried) {
            automaticEnrollmentTried = true;
            if (!startAutomaticEnrollment()) {
                new AutoEnrollManager(this).checkAutoEnroll();
            }
        }
    }

    /**
     * Told by FcmEnroller when push registration is set up (or cannot be on this device).
     */
    public void onSetupFinished(boolean success) {
        AppLogger.info("EnrollmentActivity", "push setup finished: " + success);
        if (!success) {
            showMessage(getString(R.string.google_play_services_not_up_to_date), null);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == loginButton) {
            login();
        } else if (view == agreementShowButton) {
            Intent intent = new Intent(this, AgreementActivity.class);
            intent.putExtra("agreement_type", AgreementActivity.AGREEMENT_TYPE.AGREEMENT);
            startActivity(intent);
        } else if (view == agreementAcceptButton) {
            acceptAgreement();
        }
    }

    private void login() {
        String serverUrl = normalizeServerUrl(serverUrlEditText.getText().toString());
        String userName = userNameEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString();
        String code = codeEditText.getText().toString().trim();

        if (serverUrl.isEmpty()) {
            showMessage(getString(R.string.message_enroll_network), null);
            return;
        }
        if (userName.isEmpty() || password.isEmpty()) {
            showMessage(getString(R.string.message_enroll_auth_fail), null);
            return;
        }
        if (codeEditText.getVisibility() == View.VISIBLE && !code.isEmpty()) {
            startEnrollment(userName, "username-auth", serverUrl, userName, password, code);
        } else {
            startEnrollment(userName, "username-auth", serverUrl, userName, password);
        }
    }

    /**
     * The QR-code data comes in the provisioning admin extras; zero-touch and Knox data were
     * stored by PostProvisioningTask. Returns whether one of them started an enrollment.
     */
    private boolean startAutomaticEnrollment() {
        PersistableBundle adminExtras = getIntent().getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        if (adminExtras != null) {
            String serverUrl = adminExtras.getString(SetupWizardHelper.KEY_SERVER_URL);
            String qrCode = adminExtras.getString(SetupWizardHelper.KEY_QR_CODE);
            String noUserToken = adminExtras.getString(SetupWizardHelper.KEY_NO_USER_TOKEN);
            if (!TextUtils.isEmpty(serverUrl) && !TextUtils.isEmpty(qrCode)) {
                serverUrlEditText.setText(serverUrl);
                startEnrollment(null, "token-auth", normalizeServerUrl(serverUrl), qrCode, noUserToken);
                return true;
            }
        }

        if (helper.isZeroTouchEnrollment()) {
            JSONObject data = readJson(prefs.getZeroTouchCustomData());
            String serverUrl = data.optString(ZERO_TOUCH_SERVER_URL, "");
            serverUrlEditText.setText(serverUrl);
            startEnrollment(null, "zero-touch", normalizeServerUrl(serverUrl), data.optString(ZERO_TOUCH_ENROLL_TOKEN, ""));
            return true;
        }

        JSONObject knoxData = readJson(prefs.getKnoxCustomData());
        String knoxServerUrl = knoxData.optString(KNOX_SERVER_URL, "");
        String knoxToken = knoxData.optString(KNOX_ENROLL_TOKEN, "");
        if (!knoxServerUrl.isEmpty() && !knoxToken.isEmpty()) {
            serverUrlEditText.setText(knoxServerUrl);
            startEnrollment(null, "samsung-kme", normalizeServerUrl(knoxServerUrl), knoxToken);
            return true;
        }
        return false;
    }

    private void startEnrollment(String userName, String... params) {
        AppLogger.info("EnrollmentActivity", "enrollment started: " + params[0]);
        setBusy(true);
        showMessage(null, null);
        EnrollmentCallback callback = new EnrollmentCallback(this, this);
        callback.setUserName(userName);
        enrollmentTask = new EnrollmentTask(this, callback);
        enrollmentTask.execute(params);
    }

    /**
     * Called by EnrollmentCallback, on the main thread or (when sign-in stops at an agreement)
     * from the task's thread.
     */
    @Override
    public void onEnrollmentResult(final boolean success, final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enrollmentTask = null;
                setBusy(false);
                if (!success) {
                    if ("twoFactorTitle".equals(title)) {
                        codeEditText.setVisibility(View.VISIBLE);
                        codeEditText.requestFocus();
                    }
                    showMessage(title, message);
                    return;
                }
                if (prefs.getAgreementToBeSigned() != null) {
                    showAgreement();
                } else {
                    goOn();
                }
            }
        });
    }

    private void acceptAgreement() {
        if (prefs.isLoggedIn() && prefs.isEnrollSuccess()) {
            // An agreement the server asked for after enrollment: signed through the agreement API.
            setBusy(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new AgreementManager(getApplicationContext()).signAgreement();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setBusy(false);
                            refreshState();
                        }
                    });
                }
            }).start();
        } else {
            // Signed during login: the enrollment request carries the accepted agreement's id.
            prefs.setAgreementId(prefs.getAgreementToBeSigned());
            prefs.setAgreementToBeSigned(null);
            startEnrollment(prefs.getUserName(), "already-done", prefs.getServerUrl());
        }
    }

    /**
     * After enrollment: the device admin first, then the permissions still missing, then the
     * dashboard.
     */
    private void goOn() {
        DeviceAdminManager adminManager = new DeviceAdminManager(this);
        if (!adminManager.isAdminActive()) {
            showMessage(getString(R.string.device_admin_not_active_message), null);
            // Asked once per screen, so a refused activation does not prompt again at every resume.
            if (!deviceAdminRequested) {
                deviceAdminRequested = true;
                startActivityForResult(adminManager.createAddAdminIntent(), REQUEST_DEVICE_ADMIN);
            }
            return;
        }
        if (!new PermissionHelper(getApplicationContext()).hasRequiredPermissions()) {
            startActivity(new Intent(this, PermissionsActivity.class));
        } else {
            navigator.openDashboard();
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DEVICE_ADMIN && new DeviceAdminManager(this).isAdminActive()) {
            goOn();
        }
    }

    private void showLogin() {
        loginLayout.setVisibility(View.VISIBLE);
        agreementLayout.setVisibility(View.GONE);
    }

    private void showAgreement() {
        loginLayout.setVisibility(View.GONE);
        agreementLayout.setVisibility(View.VISIBLE);
        String name = prefs.getAgreementName();
        agreementNameTextView.setText(getString(R.string.agreement_message, name == null ? "" : name));
    }

    private void showMessage(String title, String message) {
        if (title == null && message == null) {
            messageTextView.setText("");
            messageTextView.setVisibility(View.GONE);
            return;
        }
        StringBuilder text = new StringBuilder();
        if (title != null) text.append(title);
        if (message != null) text.append(text.length() > 0 ? "\n" : "").append(message);
        messageTextView.setText(text.toString());
        messageTextView.setVisibility(View.VISIBLE);
    }

    private boolean isBusy() {
        return enrollmentTask != null;
    }

    private void setBusy(boolean busy) {
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        loginButton.setEnabled(!busy);
        agreementAcceptButton.setEnabled(!busy);
    }

    private static JSONObject readJson(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    /** "mdm.example.com/" is taken as "https://mdm.example.com". */
    private static String normalizeServerUrl(String url) {
        String result = url == null ? "" : url.trim();
        if (result.isEmpty()) {
            return result;
        }
        if (!result.startsWith("http://") && !result.startsWith("https://")) {
            result = "https://" + result;
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
