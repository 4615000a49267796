package enrollment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;
import com.lannomex.android.bormdm.app.key.IMobiVisorService;

import app.contacts.sync.ContactFetchClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enrolls automatically using login data provided by the separate key app's bound service. This
 * runs only once, while the user is not logged in.
 */
public class AutoEnrollManager implements EnrollmentListener {

    final private Context context;

    private IMobiVisorService keyService;
    private EnrollmentCallback enrollTask;
    private EnrollmentTask tokenTask;
    private PreferenceStore settings;

    public AutoEnrollManager(Context context) {
        this.context = context;
    }

    private void startEnrollTask(String userName, String token, String baseUri) {
        enrollTask = new EnrollmentCallback(context, this);
        tokenTask = new EnrollmentTask(context, enrollTask);

        enrollTask.setUserName(userName);
        // The task was created just above, so it is always PENDING here and this branch does not
        // run. execute may be called only once per AsyncTask.
        if (tokenTask.getStatus() != AsyncTask.Status.PENDING) {
            tokenTask = new EnrollmentTask(context, enrollTask);
        }

        AppLogger.info("AutoEnrollManager", "serverUrl=" + baseUri);

        // The first argument selects the token-auth flow; the others are the server, the user and
        // the token from the key app.
        tokenTask.execute("token-auth", baseUri, userName, token);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Login data is fetched as soon as the bind succeeds, so enrollment starts without any
            // further call.
            keyService = IMobiVisorService.Stub.asInterface(service);
            Log.d("AutoEnrollManager", "onServiceConnected() connected");
            fetchLoginData();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            keyService = null;
            Log.d("AutoEnrollManager", "onServiceDisconnected() disconnected");
        }
    };

    private void fetchLoginData() {
        if(keyService != null) {
            try {
                String loginData = keyService.getLoginData();
                JSONObject loginJSON =  new JSONObject(loginData);
                // getString throws when a key is missing, and the JSONException handler then
                // abandons the auto-enroll.
                String userName = loginJSON.getString("userName");
                String baseUrl = loginJSON.getString("baseURL");
                startEnrollTask(userName, loginJSON.getString("token"), baseUrl);
            } catch (RemoteException e) {
                Log.e("AutoEnrollManager", "RemoteException: " + e.getMessage());
            } catch (JSONException e) {
                Log.e("AutoEnrollManager", "JSONException: " + e.getMessage());
            }
        }
    }

    private void bindKeyService() {
        // When the service is already connected, data is fetched now, and the bind below still
        // runs as well, so onServiceConnected can start a second enrollment.
        if(keyService != null) {
            fetchLoginData();
        }
        Intent intent = new Intent(IMobiVisorService.class.getName());
        // The intent is restricted to the key app's package, because implicit service intents are
        // rejected on newer Android versions.
        intent.setPackage("com.lannomex.android.bormdm.app.key");
        boolean bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d("AutoEnrollManager", "initService() bound with " + bound);
    }

    private boolean isKeyAppInstalled() {
        PackageManager pkgManager = context.getPackageManager();
        try {
            pkgManager.getPackageInfo("com.lannomex.android.bormdm.app.key", 0);
            return true; //installed
        }
        catch (PackageManager.NameNotFoundException e) { }
        return false; //not installed
    }

    private void startEnrollmentActivity() {
        Intent intent = new Intent(context, EnrollmentActivity.class);
        // The application context is used to start the activity, and it has no task of its own, so
        // NEW_TASK is required.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
        context.getApplicationContext().startActivity(intent);
    }

    @Override
    public void onEnrollmentResult(boolean requestSuccessful, String title, String message) {
        Log.d("AutoEnrollManager", "onRequestEnded: " + requestSuccessful);
        if(requestSuccessful) {
            if(settings == null)
                settings = new PreferenceStore(context);
            // The done flag is set before the follow-up work, so checkAutoEnroll will not start
            // another attempt.
            settings.setAutoLoginDone(true);
            runEnrollmentThread();
            startEnrollmentActivity();
        }
    }

    public void checkAutoEnroll() {
        if(settings == null)
            settings = new PreferenceStore(context);
        // The check for an installed key app avoids binding to a service that does not exist.
        if(!settings.isLoggedIn() && !settings.isAutoLoginDone() && isKeyAppInstalled()) {
            startAutoEnroll();
        }
    }

    private void runEnrollmentThread() {
        // Contact fetching runs on its own thread with exceptions reported, so a failure there
        // cannot affect enrollment.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ContactFetchClient fetchClient = new ContactFetchClient(context);
                    fetchClient.fetchContacts();
                } catch(Exception e) {
                    Log.e("AutoEnrollManager", "Exception", e);
                    Util.reportExceptionToAcra(e, context);
                }
            }
        });
        thread.start();
    }

    private void startAutoEnroll() {
        bindKeyService();
    }
}
