package enrollment;

import android.app.NotificationManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.FileUtils;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.deskcenter.mobile.R;
import com.google.firebase.messaging.FirebaseMessaging;

import app.callsync.VoipManager;
import app.devicepolicy.DeviceManager;
import app.devicestate.DeviceStateReporter;
import app.devicestate.LogWriter;
import app.policy.AppEnablerBase;
import app.policy2.PolicyManager;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles the enrollment reply. Success persists settings, applies policies and registers for
 * push; every failure wipes the stored credentials.
 */
public class EnrollmentCallback implements Callback<RestResult> {

    private String userName;
    private String token;
    private PrefManager settings;
    private final EnrollmentListener listener;
    private PolicyManager enrollTokenStore;
    private DeviceStateReporter pushTokenStore;
    private Context context;
    private DeviceManager policyManager;
    private AndroidHelper clientSession;
    private NotificationHelper notificationHelper;

    public EnrollmentCallback(Context context, EnrollmentListener listener) {
        this.context = context;
        this.listener = listener;
        settings = new PrefManager(context);
        DeviceManagerFactory deviceManagerFactory = DeviceManagerFactory.getInstance();
        policyManager = deviceManagerFactory.createDeviceManager(context);
        clientSession = new AndroidHelper(context);
    }

    private void cancelNotificationOne() {
        if (notificationHelper == null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationHelper = new NotificationHelper(context, notificationManager);
        }
        notificationHelper.cancelNotification(1);
    }

    private void cancelNotificationSeventySix( ) {
        if (notificationHelper == null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationHelper = new NotificationHelper(context, notificationManager);
        }
        notificationHelper.cancelNotification(76);
    }

    private void clearTokens() {
        settings.setServerUrl(null);
        settings.setUserName(null);
        settings.setJwtToken(null);
        settings.setJwtNoUserToken(null);
        settings.setFirstTimeNoUser(false);
        settings.setInitialLoginCompleted(false);
        settings.setEnrollSuccess(Boolean.FALSE);
    }

    private void cancelNotificationOneOhSix() {
        if (notificationHelper == null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationHelper = new NotificationHelper(context, notificationManager);
        }
        notificationHelper.cancelNotification(106);
    }

    private void unlockDeviceAfterLogin() {
        if(!policyManager.isDeviceAdminActive()) {
            return;
        }
        try {
            policyManager.clearPasswordPolicy();
        } catch (NotSupportedException ex) {
            AppLogger.info("EnrollmentCallback","unlockDeviceAfterLogin not supported");
        }

    }

    private String appendErrorMessage(RetrofitError e, String message) {
        String s = e.getMessage();
        if (s != null) {
            // Concatenating with an empty string leaves s unchanged. The server message is then
            // prefixed with the exception text, or replaced by it when the server message is
            // empty.
            s = s + "";
            if (!"".equals(message)) {
                message = s + ": " + message;
            }
            else {
                message = s;
            }
        }
        return message;
    }

    private String resultToLog(RestResult result) {
        if(result == null) {
            return "null";
        } else {
            String logString = result.toString();
            String resultData = result.getData();
            if(resultData != null) {
                try {
                    JSONObject data = new JSONObject(resultData);
                    // The enterprise key is masked before the result is logged. The check for an
                    // empty value matters, because replacing "" would insert the mask between
                    // every character.
                    String samsungEnterpriseKey = data.optString("samsungEnterpriseKey");
                    if(!"".equals(samsungEnterpriseKey)) {
                        logString = logString.replace(samsungEnterpriseKey, "<filtered>");
                    }
                } catch (JSONException e) {
                    AppLogger.warning("EnrollmentCallback", "cannot parse resultData=" + resultData);
                }
            }
            return logString;
        }
    }

    private String getJsonErrorMessage(RetrofitError e) {
        String responseBody = "";
        // Reading fails over to an empty body. Without a JSON "message" field, the raw body text
        // is returned instead.
        if(e.getResponse().getBody() != null) {
            try {
                responseBody = new FileUtils().readStream(e.getResponse().getBody().in());
            } catch (IOException e1) {
                AppLogger.error("EnrollmentCallback", "IOException at getJsonErrorMessage", e1);
            }
        }
        try {
            JSONObject errorJSON = new JSONObject(responseBody);
            responseBody = errorJSON.getString("message");
        } catch (JSONException e1) {
            AppLogger.error("EnrollmentCallback", "JSONException at getJsonErrorMessage", e1);
        }
        return responseBody;
    }

    private void handleData(String data) {
        if(data != null) {
            try {
                SettingsProcessor processor = new SettingsProcessor(context, settings, enrollTokenStore, policyManager);
                JSONObject json = new JSONObject(data);
                processor.processSettings(json);
            } catch (JSONException e) {
                AppLogger.error("EnrollmentCallback", "data is not well suited for JSON", e);
            } catch (NotSupportedException e) {
                AppLogger.error("EnrollmentCallback", "NotSupportedException at handleData", e);
            }

        } else {
            AppLogger.warning("EnrollmentCallback", "data is null");
        }
    }

    private void onTokenReceived(String registrationId) {
        final String registrationIdRaw = settings.getRegistrationIdRaw();
        // getRegistrationIdRaw is assumed to be non-null here. The id is sent to the server only
        // when it has changed, but it is always stored.
        final boolean isSame = registrationIdRaw.equals(registrationId);
        if (! isSame) {
            settings.setSendGcmRegId(true);
            clientSession.sendGcmRegistrationId(registrationId);
        }
        settings.setRegistrationId(registrationId);
    }

    private void ensureRegistry() {
        if (pushTokenStore == null) {
            DeviceManagerFactory deviceManagerFactory = DeviceManagerFactory.getInstance();
            pushTokenStore = deviceManagerFactory.createAppManager(context);
        }
        pushTokenStore.logLogin(userName);
    }

    private void cleanUp() {
        VoipManager voipHandler = new VoipManager(context);
        voipHandler.addSipAccount();
    }


    @Override
    public void failure(RetrofitError e)  {

        AppLogger.info("EnrollmentCallback", "enrollmentCallback error: " + e);

        // clear all tokens
        clearTokens();

        String message = null;
        String title = null;

        if (e.getKind() == RetrofitError.Kind.NETWORK) {
            AppLogger.verbose("EnrollmentCallback", "enrollmentCallback network error");
            title = context.getString(R.string.message_enroll_network);

        } else if (e.getResponse() != null) {
            int statusCode = e.getResponse().getStatus();
            AppLogger.verbose("EnrollmentCallback", "statusCode=" + statusCode);

            String errorMessage = getJsonErrorMessage(e);
            // Server messages are matched as exact text, which makes the order of these checks
            // significant. A 402 status counts as payment required even when the message is
            // something else.
            if (errorMessage.equals("LDAP authentication error")) {
                title = context.getString(R.string.message_enroll_auth_fail);
                message = null;
            }
            else if (errorMessage.contains("Invalid Credentials") || errorMessage.contains("User is not found")) {
                title = context.getString(R.string.message_enroll_auth_fail);
                message = null;
            }
            else if (errorMessage.contains("jwt expired")) {
                title = context.getString(R.string.message_enroll_auth_fail_jwt);
                message = null;
            }
            else if (errorMessage.contains("Payment Required")||statusCode==402) {
                title = context.getString(R.string.message_enroll_payment_required);
                message = context.getString(R.string.message_enroll_payment_required_message);
            }
            else if(errorMessage.equals("No Android Enterprise")) {
                title = context.getString(R.string.message_enroll_no_android_enterprise_title);
                message = context.getString(R.string.message_enroll_no_android_enterprise_message);
            }
            else if(errorMessage.equals("twoFactorPassMissing")||errorMessage.equals("twoFactorPassWrong")||errorMessage.equals("twoFactorPassExpired")) {
                // These are plain keys rather than localized text, so the listener must recognise
                // them to show the two-factor prompt.
                title = "twoFactorTitle";
                message = "twoFactorMessage";
            }
            else {
                title = context.getString(R.string.message_enroll_unexpected_error);
                message = appendErrorMessage(e, errorMessage);
            }

            // An empty message, which comes only from the fallback branch, is replaced by a
            // generic title that carries the status code.
            if ("".equals(message)) {
                title = context.getString(R.string.message_enroll_generic, statusCode);
                message = null;
            }
            // HTTP errors record the last-connection time, because the server did answer.
            listener.onEnrollmentResult(false, title, message);
            settings.setLastConnectionTime( System.currentTimeMillis() );
            return;

        } else {
            AppLogger.verbose("EnrollmentCallback", "unexpected error=" + e);

            title = context.getString(R.string.message_enroll_unexpected_error);
            message = e.getMessage();
        }

        listener.onEnrollmentResult(false, title, message);
    }

    public boolean isPasswordSufficient(){
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(settings.getCompliance());
             // Missing flags count as sufficient. Compliance data that cannot be parsed counts as
             // insufficient.
             boolean password_sufficient = jsonObject.optBoolean("password_sufficient",true);
            boolean parent_password_sufficient = jsonObject.optBoolean("parent_password_sufficient",true);
            if(password_sufficient &&  parent_password_sufficient){
                return true;
            }
            else {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
	public void success(RestResult result, Response response)  {

	    AppLogger.info("EnrollmentCallback", "enrollmentCallback success: " + resultToLog(result));


        boolean requestSuccess = false;
		String message = null;
		String title = null;


		if (result == null) {
			AppLogger.verbose("EnrollmentCallback", "result is null");

            title = context.getString(R.string.message_enroll_unexpected_null_result);

		} else if ("fail".equals(result.getStatus())) {
            title = context.getString(R.string.message_enroll_unexpected_fail);

		} else if ("error".equals(result.getStatus())) {
            AppLogger.verbose("EnrollmentCallback", "status is 'error'. message=" + result.getMessage());

            final Integer code = result.getCode();
            if (code == null) {
                title = context.getString(R.string.message_enroll_unexpected_error);
                message = result.getMessage();
            } else {
                title = context.getString(R.string.message_enroll_server_generic, code);
                message = null;
            }

		} else if ("success".equals(result.getStatus())) {
            requestSuccess = true;

            this.clientSession.sendLogs(LogWriter.getInstance(context));
            // The temporary token is cleared once enrollment succeeds.
            settings.setTempJwtToken("");

            if (this.userName == null) {
                AppLogger.warning("EnrollmentCallback", "enrollmentCallback userName is not set!");

            } else {
                // This stores the value given through setToken as the server URL, and it does so
                // only when a user name has been set.
                settings.setServerUrl(this.token);
            }

            // enrollTokenStore must exist before handleData, which passes it to SettingsProcessor,
            // and before applyPolicies below.
            if (enrollTokenStore == null) {
                enrollTokenStore = new PolicyManager(context);
            }
            handleData(result.getData());
            cleanUp();


            cancelNotificationOne();
            cancelNotificationSeventySix();
            cancelNotificationOneOhSix();
            unlockDeviceAfterLogin();
            // The push token arrives asynchronously, so onTokenReceived may run after this method
            // has returned.
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> onTokenReceived(token));

		} else {
            AppLogger.warning("EnrollmentCallback", "wrong response format! status=" + result.getStatus());
        }


        if (requestSuccess) {
            enrollTokenStore.applyPolicies(true);
            LogWriter.reset(context);

            ensureRegistry();
            clientSession.sendLoginBroadcast(context, userName);
            clientSession.requestInitialLogs();
            clientSession.sendInitialLogs();

            try {
                DeviceManagerFactory deviceManagerFactory = DeviceManagerFactory.getInstance();
                DeviceManager policyManager = deviceManagerFactory.createDeviceManager(context);
                // 22 is passed straight to the device manager; unsupported devices only log the
                // exception.
                policyManager.setPasswordQuality(22);
            } catch (NotSupportedException e) {
                e.printStackTrace();
            }

            // When the password falls short of compliance, lock task mode is dropped so the user
            // can leave the app and change it.
            if (!isPasswordSufficient()) {
                DeviceManagerFactory factory = DeviceManagerFactory.getInstance();
                AppEnablerBase appEnabler = factory.createAppEnabler(context);
                if (settings.isLockedToMobivisor() && appEnabler.isLockTaskActive()) {
                    appEnabler.disableLockTask();
                }
            }

            settings.setEnrollSuccess(Boolean.TRUE);
        } else {
            // clear all tokens
            clearTokens();
            AppLogger.warning("EnrollmentCallback", " Enrollment fail clear tokens");
        }

		// The last-connection time is recorded before the listener runs, for every result
		// including failures.
		settings.setLastConnectionTime( System.currentTimeMillis() );
        listener.onEnrollmentResult(requestSuccess, title, message);
	}

    public void notifySuccess() {
        listener.onEnrollmentResult(true, null, null);
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

}
