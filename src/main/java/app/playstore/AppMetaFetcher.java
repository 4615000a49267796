/*
 * Fetches an app's store details page by package name and turns it into stored app metadata. On
 * the callback path the page goes through DetailsParser, becomes an AppMeta, is saved by
 * AppMetaProvider and is passed to AppUsageQueueProcessor for the user name held in preferences. A
 * 404 instead stores a non-store record titled with the device's own label. A second, Retrofit 2
 * path returns the raw response as an RxObservable. Both paths take their base address from
 * storeUrl.
 */
package app.playstore;

import reactive.RxObservable;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.FileUtils;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.crypto.OkClientFactory;
import com.lannomex.android.bormdm.app.scraper.AppMeta;

import app.policy.AppUsageQueueProcessor;

import java.util.HashMap;

import okhttp3.ResponseBody;

import org.json.JSONException;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

import retrofit2.Retrofit;

import adapter.HttpSchedulers;

public class AppMetaFetcher {
    private GooglePlayApi api;
    private final Context context;
    private RestAdapter restAdapter = null;

    public AppMetaFetcher(Context context) {
        this.context = context;
    }

    private GooglePlayApi createApi() {
        // With no stored adapter, builds a Retrofit 1 adapter on storeUrl, with basic logging sent
        // to AppLogger and an HTTP client from OkClientFactory, and creates the API from it.
        if (this.restAdapter == null) {
            return new RestAdapter.Builder().setEndpoint(storeUrl()).setLogLevel(RestAdapter.LogLevel.BASIC).setLog(new RestAdapter.Log() {
                @Override
                public void log(String message) {
                    AppLogger.debug("GooglePlayClient", message);
                }
            }).setClient(new OkClientFactory(this.context).createDefaultClient()).build().create(GooglePlayApi.class);
        }
        return  this.restAdapter.create(GooglePlayApi.class);
    }

    /**
     * Returns the label the package manager shows for an installed package, or an empty string
     * when the package is not installed.
     */
    private String getAppNameFromDevice(String packageName) {
        String result;
        PackageManager packageManager = this.context.getPackageManager();
        try {
            result =  packageManager.getApplicationInfo(packageName, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException ex) {
            AppLogger.error("GooglePlayClient", "getAppNameFromDevice: cannot find app?");
            result = "";
        }
        return result;
    }

    public void fetchAppDetails(final String packageName) {
        // Builds a new client before every request, and the result arrives asynchronously in one
        // of the two callbacks below.
        refreshApi();
        AppLogger.debug("GooglePlayClient", "fetchAppDetails for " + packageName);
        this.api.fetchDetails(packageName, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                try {
                    // Reads the whole body as text and extracts the field map. Any failure,
                    // checked or not, is caught below and only logged, so nothing is stored.
                    String body = new FileUtils().readResponseBody(response.getBody());
                    HashMap<String, String> details = new DetailsParser().parseDetails(body);
                    AppMeta appMeta = AppMeta.fromKeyValue(packageName, details);
                    AppLogger.debug("GooglePlayClient", "Created app meta=" + appMeta);
                    // Saves the record, which inserts or updates it by package name, then hands
                    // the same object to the usage queue.
                    new AppMetaProvider(AppMetaFetcher.this.context).addOrUpdate(appMeta);
                    AppUsageQueueProcessor.getInstance(AppMetaFetcher.this.context, new PreferenceStore(AppMetaFetcher.this.context).getUserName()).updateWithAppMeta(packageName, appMeta);
                } catch (JSONException ex) {
                    AppLogger.exception("GooglePlayClient", "Cannot process app meta info", ex);
                } catch (Exception ex2) {
                    AppLogger.exception("GooglePlayClient", "Cannot process app meta info", ex2);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                try {
                    // Network failures are only logged, and nothing is stored.
                    if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
                        AppLogger.warning("GooglePlayClient", "network error");
                    } else if (retrofitError.getResponse() != null) {
                        int status = retrofitError.getResponse().getStatus();
                        // Only a 404 counts as an app absent from the store. The record is stored
                        // and queued as on success, with the device label as title, which is empty
                        // if the app is not installed. Other statuses are only logged.
                        if (status == 404) {
                            AppLogger.warning("GooglePlayClient", "Cannot find " + packageName + " on Google Play");
                            String appTitle = AppMetaFetcher.this.getAppNameFromDevice(packageName);
                            AppMeta appMeta = AppMeta.createNonGooglePlayMeta(packageName, appTitle);
                            new AppMetaProvider(AppMetaFetcher.this.context).addOrUpdate(appMeta);
                            AppUsageQueueProcessor.getInstance(AppMetaFetcher.this.context, new PreferenceStore(AppMetaFetcher.this.context).getUserName()).updateWithAppMeta(packageName, appMeta);
                        } else {
                            AppLogger.error("GooglePlayClient", "statusCode=" + status);
                        }
                    } else {
                        AppLogger.warning("GooglePlayClient", "error=" + retrofitError.getMessage());
                    }
                } catch (Exception ex) {
                    AppLogger.exception("GooglePlayClient", "Cannot process app meta info error", ex);
                }
            }
        });
    }

    /**
     * Builds a new Retrofit 2 instance on each call, with HttpSchedulers as call adapter and no
     * converter, which is why the result type is a raw ResponseBody. Nothing here parses or stores
     * the response.
     */
    public RxObservable<retrofit2.Response<ResponseBody>> fetchAppDetailsRx(String pkg) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(storeUrl())
                .addCallAdapterFactory(HttpSchedulers.create())
                .build();
        var api = retrofit.create(GooglePlayRxApi.class);

        return api.fetchDetailsRx(pkg);
    }

    /** The store's address: the system property "bormdm.playstore.url", else Google Play. */
    private static String storeUrl() {
        return System.getProperty("bormdm.playstore.url", "https://play.google.com");
    }

    private void refreshApi() {
        this.api = createApi();
    }
}
