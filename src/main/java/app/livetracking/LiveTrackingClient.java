/*
 * Sends device locations to the server's live tracking endpoint. sendLocations checks that there
 * is input and a configured server URL, then builds the Retrofit service for that URL. It converts
 * each Location into a BrisaRoLocationItem and posts the whole batch as one request, trying up to
 * three times. A successful post stores the current time as the last connection time in
 * preferences.
 */
package app.livetracking;

import android.content.Context;
import android.location.Location;

import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.brisaro.BrisaRoLocationItem;
import com.lannomex.android.bormdm.app.crypto.OkClientFactory;

import java.util.ArrayList;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

import enrollment.HeaderInterceptor;

public class LiveTrackingClient {
    private final Context context;
	private LiveTrackingApi service;

    private RestAdapter restAdapter = null;

    /**
     * Preferences store that receives the last successful connection time.
     */
    private PrefManager syncStore;

	/**
	 * Wraps each Location with a null second argument and keeps the input order; an empty list
	 * gives an empty list.
	 */
	private List<BrisaRoLocationItem> toLocationItems(List<Location> locations) {
		List<BrisaRoLocationItem> locationItems = new ArrayList<BrisaRoLocationItem>();

		for (Location location : locations) {
			locationItems.add(new BrisaRoLocationItem(location, null));
		}

		return locationItems;
	}

	public LiveTrackingClient(Context context) {
		this.context = context;
        this.syncStore = new PrefManager(context);
	}

	private LiveTrackingApi createService(String endPoint) {
        if(restAdapter != null) {
            return restAdapter.create(LiveTrackingApi.class);
        } else {
		    HeaderInterceptor headerInterceptor = new HeaderInterceptor(new AndroidHelper(this.context), false);
            // The built adapter is not kept; a new one is built on every call
            return new RestAdapter.Builder().setEndpoint(endPoint)
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String s) {
                            AppLogger.debug("LiveTrackingClient", s);
                        }
                    }).setClient(new OkClientFactory(context).createDefaultClient())
                    .setRequestInterceptor(headerInterceptor)
                    .build()
                    .create(LiveTrackingApi.class);
        }
	}
	
	/**
	 * Reads the server URL on every call, so a changed setting is used on the next send. On a null
	 * URL the previous service field is left as it is and false is returned.
	 */
	private boolean initServerUrl() {
		String serverUrl = Util.getServerUrl(this.context);
		if(serverUrl != null) {
			this.service = createService(serverUrl);
			return true;
		}
		return false;
	}

	public void sendLocations(List<Location> locations) {
		if (locations.isEmpty()) {
			AppLogger.error("LiveTrackingClient", "No locations to be sent!");
			return;
		}

		if (!initServerUrl()) {
			AppLogger.error("LiveTrackingClient", "Server url is not set!");
			return;
		}

		List<BrisaRoLocationItem> locationItems = toLocationItems(locations);

        // Up to three attempts. A RetrofitError is logged and followed by a one-second wait, even
        // after the last attempt, so three failures take about three seconds. The method then
        // returns with no connection time stored.
        for (int i = 0; i < 3; i++) {
            try {
                service.postLocations(locationItems);
                // Reached only when the post returned without throwing, so the stored time marks a
                // successful upload.
                syncStore.setLastConnectionTime(System.currentTimeMillis());
                break;
            } catch (RetrofitError exception) {
                AppLogger.error("LiveTrackingClient",
                        "Cannot send locations: " + exception.getMessage());
                Util.sleepSafely(1000L);
            }
        }
	}
}
