/*
 * Runs device enrollment off the main thread. doInBackground stores the server URL, signs in
 * through EnrollmentClient using one of four modes, and then either reports success early while an
 * agreement is pending or calls enrollDevice. enrollDevice collects the device state JSON and the
 * public key into fields, adds a managed Google Play account first when needed, and passes the
 * EnrollmentCallback to the final enroll call. A sign-in RetrofitError is returned from
 * doInBackground and handed to the callback by onPostExecute; later failures reach the callback
 * directly.
 */
package enrollment;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.crypto.CryptoHelper;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;

import app.devicestate.DeviceStateReporter;

import retrofit.RetrofitError;

public class EnrollmentTask extends AsyncTask<String, Void, RetrofitError> {
    private EnrollmentClient enrollmentClient;
    private Context context;
    private PrefManager prefs;
    private EnrollmentCallback callback;
    private DeviceStateReporter identity;
    private CryptoHelper crypto;
    /**
     * Kept as fields so that the account-added callback, which fires later, can pass the same
     * values to enroll.
     */
    private String deviceStateJson;
    private String publicKey;

    public EnrollmentTask(Context c, EnrollmentCallback callback) {
        context = c;
        prefs = new PrefManager(c);
        enrollmentClient = new EnrollmentClient(c);
        this.callback = callback;
        identity = DeviceManagerFactory.getInstance().getDeviceStateReporter(c);
        crypto = new CryptoHelper(c);
    }


    @Override
    protected RetrofitError doInBackground(String ... p) {
        // Parameters are positional: mode, server URL, two mode-specific credentials, and an
        // agreement at index 4 that is read only when exactly five values are passed; for example,
        // {"token-auth", url, t, n} gives an empty agreement.
        String mode = p[0];
        String server = p[1];
        AppLogger.debug("EnrollmentTask", "serverUrl=" + server);
        prefs.setServerUrl(server);
        callback.setToken(server);
        String agreementToBeSigned = p.length == 5 ? p[4] : "";
        // Each sign-in branch returns its RetrofitError at once and skips enrollment; an
        // unrecognised mode and "already-done" both fall through with no sign-in.
        if ("username-auth".equals(mode)) {
            String u = p[2];
            String pass = p[3];
            try {
                enrollmentClient.authenticate(u, pass, server, agreementToBeSigned);
            } catch (RetrofitError e) {
                AppLogger.error("EnrollmentTask", "Retrofit error while signing in: " + e.getMessage());
                return e;
            }
        } else if ("token-auth".equals(mode)) {
            String t = p[2];
            String n = p[3];
            try {
                enrollmentClient.authenticateWithQrCode(t, n, server, agreementToBeSigned);
            } catch (RetrofitError e) {
                AppLogger.error("EnrollmentTask", "Retrofit error while QR signing in: " + e.getMessage());
                return e;
            }
        } else if ("samsung-kme".equals(mode)) {
            String t = p[2];
            try {
                enrollmentClient.authenticateWithKnox(t, server);
            } catch (RetrofitError e) {
                AppLogger.error("EnrollmentTask", "Retrofit error while KNOX signing in: " + e.getMessage());
                return e;
            }
        } else if ("zero-touch".equals(mode)) {
            String t = p[2];
            try {
                enrollmentClient.authenticateWithZeroTouch(t, server);
            } catch (RetrofitError e) {
                AppLogger.error("EnrollmentTask", "Retrofit error while Zero Touch signing in: " + e.getMessage());
                return e;
            }
        } else if ("already-done".equals(mode)) {
            AppLogger.info("EnrollmentTask", "Login is completed before agreement");
        }
        // A non-null pending agreement ends the task with notifySuccess, and enrollDevice is not
        // reached.
        if (prefs.getAgreementToBeSigned() != null) {
            callback.notifySuccess();
        } else {
            enrollDevice();
        }
        // Null here means onPostExecute reports nothing; enrollment outcomes go through the
        // callback passed to enroll.
        return null;
    }

    public void enrollDevice() {
        deviceStateJson = identity.getDeviceStateJson().toString();
        publicKey = crypto.getOrCreatePublicKey();

        // Account setup runs only when an enterprise auth token exists and the account is not yet
        // marked as added; enroll then waits for onAccountReady instead of running immediately.
        if (prefs.getAndroidEnterpriseAuthToken() != null && !prefs.isGooglePlayAccountAdded()) {
            AndroidForWorkAccountSupport androidForWorkAccountSupport
                    = new AndroidForWorkAccountSupport(context, MdmDeviceAdmin.getComponentName(context));
            // This local name shadows the field, which is why the inner methods reach the task's
            // callback through EnrollmentTask.this.
            WorkAccountAddedCallback callback = new WorkAccountAddedCallback() {
                @Override
                public void onAccountReady(Account account, String s) {
                    AppLogger.info("EnrollmentTask", "onAccountReady: " + account
                            + " - " + s);
                    // Marking the account as added before enrolling keeps a later enrollDevice
                    // from adding it again.
                    prefs.setGooglePlayAccountAdded(true);
                    enrollmentClient.enroll(prefs.getRegistrationId(), EnrollmentTask.this.callback, deviceStateJson, publicKey);
                }

                @Override
                public void onFailure(WorkAccountAddedCallback.Error error) {
                    AppLogger.error("EnrollmentTask", "onFailure: " + error);
                    AndroidHelper policy = new AndroidHelper(context);
                    // On failure the device is logged out, and the failure is reported through the
                    // same failure path as network errors, wrapped in a RetrofitError.
                    policy.logout(false, true, true);
                    EnrollmentTask.this.callback.failure(RetrofitError.unexpectedError(
                            null, new Exception("Cannot add Google Play Account!")));
                }
            };
            androidForWorkAccountSupport.addAndroidForWorkAccount(
                    prefs.getAndroidEnterpriseAuthToken(), callback);
            return;
        }

        enrollmentClient.enroll(prefs.getRegistrationId(), callback, deviceStateJson, publicKey);
    }

    public EnrollmentClient getService() {
        return enrollmentClient;
    }

    @Override
    protected void onPostExecute(RetrofitError e) {
        // Only sign-in errors from doInBackground arrive here; null results are ignored.
        if (e != null)
            callback.failure(e);
    }
}
