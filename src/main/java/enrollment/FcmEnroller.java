/*
 * Obtains a Firebase Cloud Messaging token for the device and registers it. enroll first runs
 * checkPlayServices, which may show dialogs on the activity set through setActivity and may report
 * failure to EnrollmentActivity or FcmTokenCheckerActivity. Only when that check passes and no
 * registration id is stored does fetchFcmToken wait for a token in the background. The token is
 * then stored, sent to the server when it differs from the stored one, and the outcome is reported
 * to the same activity.
 */
package enrollment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;
import com.lannomex.android.bormdm.app.activities.FcmTokenCheckerActivity;
import com.deskcenter.mobile.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

public class FcmEnroller {
    private final Context context;
    private PrefManager prefs;
    private AlertDialog dialog;
    private AndroidHelper policy;
    /**
     * Must be set before enroll whenever an update may be required, because that branch builds and
     * shows its dialog on this activity without a null check.
     */
    private Activity activity;

    public FcmEnroller(Context context) {
        this.context = context;
        prefs = new PrefManager(context);
        policy = new AndroidHelper(context);
    }

    /**
     * Returns true for SUCCESS, and also for SERVICE_VERSION_UPDATE_REQUIRED when the first branch
     * is skipped: with a registration id already stored, that code fails the first test, is
     * excluded by the second, and falls through to true.
     */
    private boolean checkPlayServices() {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Offer the update dialog only once and only while no registration id has been stored yet
        if ((dialog == null || !dialog.isShowing()) && resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED && prefs.getRegistrationIdRaw().equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.google_play_services_not_up_to_date);
            builder.setMessage(R.string.google_play_services_not_up_to_date_description);
            // Continue dismisses the prompt and lets EnrollmentActivity re-check its state.
            builder.setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (activity instanceof EnrollmentActivity) {
                        ((EnrollmentActivity) activity).refreshState();
                    }
                    dialog.dismiss();
                }
            });
            // Update opens the Play Services error dialog for the update case with request code
            // 9000.
            builder.setNegativeButton(R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GooglePlayServicesUtil.getErrorDialog(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, activity, 9000).show();
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
            if (!activity.isFinishing()) {
                dialog.show();
            }
            // The token checker is told of the failure right away, while EnrollmentActivity waits
            // for the user's button choice.
            if (activity instanceof FcmTokenCheckerActivity) {
                ((FcmTokenCheckerActivity)activity).handleRefreshResult(false);
            }
            return false;
        } else if (resultCode != ConnectionResult.SUCCESS && resultCode != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            // A recoverable error only shows the Play Services dialog and notifies no activity; an
            // unrecoverable one reports failure to the activity.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        9000).show();
            } else {
                AppLogger.warn("FcmEnroller", "This device is not supported.");
                if (activity != null) {
                    if (activity instanceof EnrollmentActivity) {
                        ((EnrollmentActivity) activity).onSetupFinished(false);
                    } else if (activity instanceof FcmTokenCheckerActivity) {
                        ((FcmTokenCheckerActivity) activity).handleRefreshResult(false);
                    }
                }
            }
            return false;
        }
        return true;
    }

    @SuppressLint("StaticFieldLeak")
    private void fetchFcmToken() {
        // The token is awaited in the background and stored in onPostExecute before the outcome
        // is reported.
        new AsyncTask<Void, Void, Void>() {
            private String fetchedToken;

            // The send flag and the upload happen only for a new token; the token is stored either
            // way.
            private void storeToken(String token) {
                if (!prefs.getRegistrationIdRaw().equals(token)) {
                    prefs.setSendGcmRegId(true);
                    policy.sendGcmRegistrationId(token);
                }
                prefs.setRegistrationId(token);
            }

            @Override
            protected void onPostExecute(Void result) {
                // A null token means the fetch threw, so failure is reported and nothing is
                // stored.
                boolean success = fetchedToken != null;
                if (success) {
                    storeToken(fetchedToken);
                }
                if (activity != null) {
                    if (activity instanceof EnrollmentActivity) {
                        ((EnrollmentActivity) activity).onSetupFinished(success);
                    } else  if (activity instanceof FcmTokenCheckerActivity) {
                        ((FcmTokenCheckerActivity) activity).handleRefreshResult(success);
                    }
                }
            }

            @Override
            protected Void doInBackground(Void ... p) {
                try {
                    // Tasks.await blocks this worker thread until the token task finishes, and
                    // throws on failure or interruption.
                    fetchedToken = Tasks.await(FirebaseMessaging.getInstance().getToken());
                } catch (Exception e) {
                    AppLogger.warn("FcmEnroller", "Failed to fetch FCM token: " + e.getMessage());
                }
                return null;
            }
        }.execute(null, null, null);
    }

    public void enroll() {
        if (checkPlayServices()) {
            // With a registration id already present, nothing is fetched and no activity is
            // notified.
            if (prefs.getRegistrationId().isEmpty()) {
                fetchFcmToken();
            }
        } else {
            AppLogger.info("FcmEnroller", "No valid Google Play Services APK found.");
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

}
