/*
 * Fetches a SCEP configuration as JSON from the management server for a given id, using a Retrofit
 * service aimed at the URL from Util.getServerUrl. Each getNewPolicy call rebuilds the service.
 * The connection time is recorded only on success, and every error path ends in null. An adapter
 * supplied through setRestAdapter takes the place of the one built locally with logging, the
 * OkClientFactory client, the header interceptor and the unauthorized error handler.
 */
package com.lannomex.android.bormdm.app.scep;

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

public class ScepConfigClient {

    private static final String TAG = "ScepConfigClient";

    private final Context context;
    private ScepConfigService scepConfigService;
    private PrefManager prefManager;
    private RestAdapter restAdapter = null;

    public ScepConfigClient(Context context) {

        this.context = context;

        prefManager = new PrefManager(context);
    }

    private ScepConfigService createService(String serverUrl) {

        // The adapter built here is not stored in restAdapter, so without setRestAdapter a new one
        // is built on every call; an injected adapter ignores serverUrl.
        if (restAdapter == null) {
            final AndroidHelper androidHelper = new AndroidHelper(context);
            final HeaderInterceptor headerInterceptor = new HeaderInterceptor(androidHelper, false);

            final NotificationManager notificationService =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            return new RestAdapter.Builder()
                    .setEndpoint(serverUrl)
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String message) {
                            AppLogger.debug(TAG, message);
                        }
                    })
                    .setClient(new OkClientFactory(context).createDefaultClient())
                    .setRequestInterceptor(headerInterceptor)
                    .setErrorHandler(new UnauthorizedErrorHandler(new NotificationHelper(context, notificationService),
                            prefManager, androidHelper))
                    .build()
                    .create(ScepConfigService.class);
        }

        return restAdapter.create(ScepConfigService.class);
    }

    /**
     * Returns false when no server URL is stored, leaving scepConfigService as it was.
     */
    private boolean initService() {

        String serverUrl = Util.getServerUrl(context);

        if (serverUrl != null) {
            scepConfigService = createService(serverUrl);
            return true;
        } else {
            return false;
        }
    }

    public JsonObject getNewPolicy(String id) {
        if (!initService()) {
            AppLogger.error(TAG, "Server url is not set before get command!");
            return null;
        }

        JsonObject scepConfiguration = null;

        try {
            scepConfiguration = scepConfigService.getScepConf(id);
            // Reached only when the call returns without a RetrofitError.
            prefManager.setLastConnectionTime(System.currentTimeMillis());
        } catch (RetrofitError ex) {
            // A RetrofitError with no response, such as a network failure, skips the switch; other
            // statuses also fall through, and both return the still-null result.
            if (ex.getResponse() != null) {
                int status = ex.getResponse().getStatus();

                AppLogger.error(TAG, "status=" + status);

                // The error body is read only for this log line and does not affect the result.
                AppLogger.warn(TAG, "retrofit response body: " + new FileUtils().readResponseBody(ex.getResponse().getBody()));

                switch (status) {
                    case 401:
                        // Unauthorized
                    case 400:
                        // Bad request
                    case 403:
                        // Forbidden
                        return null;
                }
            }
        }

        return scepConfiguration;
    }

    /**
     * The adapter must already carry its endpoint, because createService then uses it without the
     * server URL.
     */
    public void setRestAdapter(RestAdapter restAdapter) {
        this.restAdapter = restAdapter;
    }
}
