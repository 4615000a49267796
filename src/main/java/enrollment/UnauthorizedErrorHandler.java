/*
 * Inspects every failed Retrofit call: it logs the error and, when the server answers 401 for a
 * signed-in user with a body whose message reads "jwt expired", shows a notification and logs the
 * session out. handleError always returns the same error, so the caller still fails as before.
 */
package enrollment;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.FileUtils;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;
import com.deskcenter.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

public class UnauthorizedErrorHandler implements ErrorHandler {

    private final NotificationHelper notificationHelper;
    private final PreferenceStore settings;
    private final AndroidHelper session;
    private static final String TAG = "UnauthorizedErrorHandler";

    public UnauthorizedErrorHandler(NotificationHelper notificationHelper, PreferenceStore settings, AndroidHelper session) {
        this.notificationHelper = notificationHelper;
        this.settings = settings;
        this.session = session;
    }

    /**
     * Returns true only when the body parses as JSON with a message exactly equal to "jwt
     * expired"; a null body, non-JSON text or a missing message gives false.
     */
    private boolean isTokenExpired(TypedInput body) {
        if (body != null) {
            String resultBody = new FileUtils().readResponseBody(body);

            try {
                JSONObject jBody = new JSONObject(resultBody);
                String message = jBody.getString("message");

                return message.equals("jwt expired");
            } catch (JSONException ex) {
                AppLogger.error(TAG, "JSONException at isExpired");
                return false;
            }
        } else {
            return false;
        }
    }

    private void handleSessionTimeout() {

        AppLogger.info(TAG, "Session is timeout!");
        // Notification id 1 opens EnrollmentActivity, and the logout follows it.
        notificationHelper.showClassNotificationFromResources(EnrollmentActivity.class, 1, R.string.notification_title_token_expire, R.string.notification_message_token_expire, android.R.drawable.ic_dialog_info);
        session.logout(false, false,false);
    }

    @Override
    public Throwable handleError(RetrofitError retrofitError) {
        Response r = retrofitError.getResponse();
        AppLogger.warning(TAG, "Retrofit error: " + retrofitError.getMessage());
        // Short-circuit order means the body is read only for a 401 with a stored user name, so
        // other errors never read it.
        if (r != null && r.getStatus() == 401 && !settings.getUserName().equals("") && isTokenExpired(r.getBody())) {
            handleSessionTimeout();
        }
        return retrofitError;
    }

}
