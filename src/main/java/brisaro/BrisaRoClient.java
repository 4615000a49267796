/*
 * Sends a manual device command to the management server through a Retrofit client and retries on
 * failure. Each sendMessage call first reads the current server URL and rebuilds the API proxy for
 * it. It then makes up to three PUT attempts, waiting 1 s and then 2 s between them. A success
 * stamps the last-connection time in preferences. A failed message that carries a location is
 * pushed onto the user's queue instead.
 */
package brisaro;

import android.app.NotificationManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.FileUtils;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.brisaro.BrisaRoItem;
import com.lannomex.android.bormdm.app.brisaro.BrisaRoMessageRequest;
import com.lannomex.android.bormdm.app.crypto.OkClientFactory;
import app.queue.QueueStore;
import enrollment.HeaderInterceptor;
import enrollment.UnauthorizedErrorHandler;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

public class BrisaRoClient {

    private BrisaRoApi api;
    private RestAdapter restAdapter = null;
    private final Context context;
    private PrefManager settings;

    public BrisaRoClient(Context context) {
        this.context = context;
        settings = new PrefManager(context);
    }

    /**
     * When no adapter is held, builds one and returns a proxy from it. The adapter uses basic
     * logging routed to AppLogger, the default OkClientFactory client, the header interceptor and
     * an UnauthorizedErrorHandler.
     */
    private BrisaRoApi createApi(String serverUrl) {
        if (restAdapter == null) {
            AndroidHelper androidHelper = new AndroidHelper(context);
            HeaderInterceptor headerInterceptor = new HeaderInterceptor(androidHelper, false);
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            return new RestAdapter.Builder().setEndpoint(serverUrl)
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .setLog(new RestAdapter.Log() {
                        public void log(String log) {
                            AppLogger.debug("BrisaRoClient", log);
                        }
                    })
                    .setClient(new OkClientFactory(context).createDefaultClient())
                    .setRequestInterceptor(headerInterceptor)
                    .setErrorHandler(
                            new UnauthorizedErrorHandler(new NotificationHelper(context, notificationManager),
                                    settings, androidHelper))
                    .build()
                    .create(BrisaRoApi.class);
        }
        return restAdapter.create(BrisaRoApi.class);
    }

    /**
     * Rebuilds api for the current server URL on every call, so a changed URL takes effect on the
     * next send. Returns false and leaves api unchanged when no URL is stored.
     */
    private boolean updateServerUrl() {
        String serverUrl = Util.getServerUrl(this.context);
        if (serverUrl != null) {
            api = createApi(serverUrl);
            return true;
        }
        return false;
    }

    public boolean sendMessage(BrisaRoMessageRequest message, boolean haveLocation) {
        boolean isServerUrlSet = updateServerUrl();
        if (!isServerUrlSet) {
            AppLogger.error("BrisaRoClient", "Server url is not set before get command!");
            return false;
        }

        // Backoff waits 1000 ms after the first failure and 2000 ms after the second, so a send
        // that fails all three attempts sleeps about 3 s in total.
        long initialDelay = 1000;
        boolean isSuccess = false;
        for (int i = 0; i < 3; i++) {
            try {
                api.sendManualCommand(message.getUuid(), message);
                isSuccess = true;
                settings.setLastConnectionTime(System.currentTimeMillis());
                break;
            } catch (RetrofitError error) {
                // Status and body are logged only when the error carries a response; otherwise the
                // loop just retries.
                if (error.getResponse() != null) {
                    AppLogger.error("BrisaRoClient", "status=" + error.getResponse().getStatus());
                    AppLogger.warn("BrisaRoClient", "retrofit response body: " + new FileUtils()
                            .readResponseBody(error.getResponse().getBody()));
                }
                if (i != 2) { // no wait after the last attempt
                    Util.sleepSafely(initialDelay);
                    initialDelay = initialDelay * 2;
                }
            }
        }

        // Only location-bearing messages are queued for later; other failed messages are reported
        // as false and dropped.
        if (!isSuccess && haveLocation) {
            AppLogger.warn("BrisaRoClient", "Cannot send text msg with location, add to queue.");
            BrisaRoItem item = new BrisaRoItem(message);
            new QueueStore(context).brisaRoQueue(settings.getUserName()).pushItem(item);
        }
        return isSuccess;
    }

}
