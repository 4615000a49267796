/*
 * Fetches one policy from the configured server through a Retrofit client. Each fetchPolicy call
 * reads the current server URL through initApi, builds the API for it and then performs the
 * request. A successful call stamps the last connection time in preferences, and every failure
 * path returns null.
 */
package app.policy2;

import android.app.NotificationManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.FileUtils;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.crypto.OkClientFactory;
import com.google.gson.JsonObject;

import enrollment.HeaderInterceptor;
import enrollment.UnauthorizedErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;

public class PolicyUpdateClient {

    private final Context context;
    private RestAdapter restAdapter = null;
    private PolicyApi api;
    /**
     * Also handed to the unauthorized error handler, so it serves both success tracking and error
     * handling.
     */
    private PrefManager updateTracker;

    public PolicyUpdateClient(Context context) {
        this.context = context;
        updateTracker = new PrefManager(context);
    }

    /**
     * When no adapter is stored, a new one is built for the given URL with basic request logging
     * routed to AppLogger, the default OkHttp client, the header interceptor and the unauthorized
     * error handler, and the API is created from it directly; otherwise the stored adapter is
     * reused.
     */
    private PolicyApi buildApi(String serverUrl) {
        if (restAdapter == null) {
            AndroidHelper helper = new AndroidHelper(context);
            final HeaderInterceptor headerInterceptor = new HeaderInterceptor(helper, false);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationHelper notificationHelper = new NotificationHelper(context, notificationManager);
            return new RestAdapter.Builder()
                    .setEndpoint(serverUrl)
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String message) {
                            AppLogger.debug("PolicyUpdateClient", message);
                        }
                    })
                    .setClient(new OkClientFactory(context).createDefaultClient())
                    .setRequestInterceptor(headerInterceptor)
                    .setErrorHandler(new UnauthorizedErrorHandler(notificationHelper, updateTracker, helper))
                    .build()
                    .create(PolicyApi.class);
        }
        return restAdapter.create(PolicyApi.class);
    }

    /**
     * Returns false when no server URL is configured, leaving api unchanged.
     */
    private boolean initApi() {
        String serverUrl = Util.getServerUrl(context);
        if (serverUrl != null) {
            api = buildApi(serverUrl);
            return true;
        }
        return false;
    }

    public JsonObject fetchPolicy(String appId) {
        if (!initApi()) {
            AppLogger.error("PolicyUpdateClient", "Server url is not set before get command!");
            return null;
        }
        JsonObject policyResponse = null;
        try {
            // A synchronous call, so it blocks the calling thread until the response or an error
            // arrives.
            policyResponse = api.getPolicy(appId);
            updateTracker.setLastConnectionTime(System.currentTimeMillis());
        } catch (RetrofitError e) {
            // Errors without a response, such as network failures, are not logged here and also
            // end with null.
            if (e.getResponse() != null) {
                int status = e.getResponse().getStatus();
                AppLogger.error("PolicyUpdateClient", "status=" + status);
                AppLogger.verbose("PolicyUpdateClient", "retrofit response body: " + new FileUtils().readResponseBody(e.getResponse().getBody()));
                if (status == 400 || status == 401 || status == 403) {
                    return null;
                }
            }
        }
        return policyResponse;
    }
}
