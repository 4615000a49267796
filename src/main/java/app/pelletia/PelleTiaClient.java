/*
 * Reports a boolean status to the server for this device. Each update first resolves the server
 * URL from settings and builds a Retrofit client with header injection, logging and an
 * unauthorized-response handler. It then posts the status keyed by the device serial. A
 * pending-send flag in preferences is cleared only when the server answers with status "success",
 * so a later caller can retry.
 */
package app.pelletia;

import android.app.NotificationManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.crypto.OkClientFactory;
import com.lannomex.android.bormdm.app.pelletia.PelleTiaStatusRequest;

import enrollment.HeaderInterceptor;
import enrollment.UnauthorizedErrorHandler;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

public class PelleTiaClient {

    private final Context context;
    private PelleTiaApi api;
    private RestAdapter restAdapter = null;
    private PrefManager prefs;

    public PelleTiaClient(Context context) {
        this.context = context;
        prefs = new PrefManager(this.context);
    }

    /**
     * While restAdapter is null, each call builds and configures a new adapter and returns its
     * proxy directly; the closing line only serves an adapter already held.
     */
    private PelleTiaApi createApi(String serverURL) {
        if (restAdapter == null) {
            AndroidHelper helper = new AndroidHelper(context);
            HeaderInterceptor interceptor = new HeaderInterceptor(helper, false);
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            return new RestAdapter.Builder()
                    .setEndpoint(serverURL)
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String msg) {
                            AppLogger.debug("PelleTiaClient", msg);
                        }
                    })

                    .setClient(new OkClientFactory(context).createDefaultClient())

                    .setRequestInterceptor(interceptor)
                    .setErrorHandler(new UnauthorizedErrorHandler(
                            new NotificationHelper(context, notificationManager), prefs, helper))
                    .build()
                    .create(PelleTiaApi.class);
        }
        return restAdapter.create(PelleTiaApi.class);
    }

    /**
     * Returns false when no server URL is stored and leaves api as it was; callers must stop then
     * rather than use api.
     */
    private boolean initEndpoint() {
        String serverUrl = Util.getServerUrl(context);
        if (serverUrl != null) {
            api = createApi(serverUrl);
            return true;
        }
        return false;
    }

    /**
     * Returns true whenever the call completes, even if the reported status is not "success", and
     * false only for a missing URL or a RetrofitError. Calling equals on the literal also
     * tolerates a null status.
     */
    public boolean updatePelleTiaStatus(boolean status) {
        if (!initEndpoint()) {
            AppLogger.warn("PelleTiaClient", "Server url is not set before enroll!");
            return false;
        }
        // The serial doubles as the udid path segment.
        AndroidHelper helper = new AndroidHelper(context);
        String serial = helper.getDeviceSerial();
        try {
            RestResult result = api.updatePelleTiaStatus(serial, new PelleTiaStatusRequest(status));
            if ("success".equals(result.getStatus())) {
                prefs.setPelleTiaNeedsToBeSent(false);
            }
            return true;
        } catch (RetrofitError e) {
            AppLogger.error("PelleTiaClient", "updatePelleTiaStatus: ", e);
        }
        return false;
    }

    /** Sends the lost mode state to the server (the periodic check resends it while it is pending). */
    public boolean setPelleTia(boolean status) {
        return updatePelleTiaStatus(status);
    }
}
