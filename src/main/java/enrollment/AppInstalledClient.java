package enrollment;

import android.app.NotificationManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.QueueDatabase;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.crypto.OkClientFactory;
import com.lannomex.android.bormdm.app.enrollment.AppInstalledUpdatedRequest;

import app.queue.QueueStore;
import app.queue.QueueTask;

import java.util.Date;
import java.util.HashMap;

import retrofit.RestAdapter;

/**
 * A queue-driven sender of app install/update reports, with one instance for each user name.
 */
public class AppInstalledClient implements QueueTask {

	private static volatile HashMap<String, AppInstalledClient> instances = new HashMap<String, AppInstalledClient>();

	private EnrollmentApi service;
	private RestAdapter restAdapter = null;
	private final Context context;
	private final String userName;
	private final PreferenceStore settings;
	private QueueDatabase<AppInstalledUpdatedRequest> queue;


	private AppInstalledClient(Context context, String userName) {
		this.context = context;
		this.settings = new PreferenceStore(context);
        // refreshService runs while userName and queue are still unset. It must not touch those
        // fields.
        this.refreshService();

		this.userName = userName;
		final QueueStore queueStore = new QueueStore(context);
		queue = queueStore.appInstalledUpdatedQueue(userName);
	}


	private EnrollmentApi createService(String serverUrl) {
			// The restAdapter field is never assigned in the shown code, so a new adapter is built
			// on every call.
			if (restAdapter == null) {
				NotificationManager notificationManager =
						(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				final AndroidHelper clientSession = new AndroidHelper(context);

				return new RestAdapter.Builder()
						.setEndpoint(serverUrl)
						.setLogLevel(RestAdapter.LogLevel.BASIC)
						.setLog(new RestAdapter.Log() {
							@Override
							public void log(final String message) {
								AppLogger.info("AppInstalledClient", message);
							}
						})
						.setClient(new OkClientFactory(context).createDefaultClient())
						.setRequestInterceptor(new HeaderInterceptor(clientSession, false))
						.setErrorHandler(new UnauthorizedErrorHandler(
								new NotificationHelper(context, notificationManager), settings, clientSession))
						.build()
						.create(EnrollmentApi.class);
			} else {
				return restAdapter.create(EnrollmentApi.class);
			}
	}

	
	public static AppInstalledClient getInstance(Context context, String userName) {
		if (!instances.containsKey(userName)) {
			// Double-checked creation is used so that concurrent callers for the same user share
			// one client. Reads of the map outside the lock are not synchronized.
			synchronized(AppInstalledClient.class)  {
				if (!instances.containsKey(userName)) {
					instances.put(userName, new AppInstalledClient(context, userName));
				}
			}
		}
		
		return instances.get(userName);
	}

	public static AppInstalledClient getInstance(Context context) {
		// The instance is looked up under the user name stored in preferences.
		String userName = new PreferenceStore(context).getUserName();
		return getInstance(context, userName);
	}


    private boolean refreshService() {
        final String baseUrl = Util.getServerUrl(context);
        if (baseUrl != null) {
            this.service = createService(baseUrl);
            return true;
        }
       return false;
    }


	private void sendRequest(final AppInstalledUpdatedRequest request) {
        AppLogger.info("AppInstalledClient", "send app installed/updated request for " + request);

		// The item is stamped with this process's id and persisted before sending. Later process()
		// passes then see it as in flight and skip it.
		prepareRequest(request);

		// check service before using it.
        final boolean serviceOK = refreshService();
        if (! serviceOK) {
            AppLogger.warning("AppInstalledClient", "Server url is not set before send installed/updated request!");
            return;
        }

		final AppInstalledUpdatedCallback callback = new AppInstalledUpdatedCallback(context, userName, request);

		final String deviceSerial = new AndroidHelper(context).getDeviceSerial();
		final boolean isDeviceOwner = settings.isParentDeviceOwner();
		service.updateAppInstalled(deviceSerial, request.getPackageName(), isDeviceOwner, request, callback);
	}

	
	private void prepareRequest(AppInstalledUpdatedRequest justInstalledRequest) {
		justInstalledRequest.setProcessId(Util.getProcessId());
		queue.updateItem(justInstalledRequest);
	}


	@Override
	public int process() {
		// Nothing is sent until the user is logged in. The return value is the number of requests
		// started.
		if (! settings.isLoggedIn()) {
			return 0;
		}

		int itemCount = queue.getItemCount();
		if (itemCount != 0) {
            AppLogger.notice("AppInstalledClient", "appInstalledUpdatedQueue count=" + itemCount);
		}

		int requestCount = 0;
		AppInstalledUpdatedRequest msg = queue.peekFirst();
		
		// itemCount is read once at the start, so items added during the loop wait for the next
		// pass. peekItemAt(i+1) assumes the queue positions stay stable while the loop runs.
		for (int i = 0; (i < itemCount) && (msg != null); i++) {

			final long waitUntilTimestamp = msg.getWaitUntilTimestamp();
			final long now = new Date().getTime();
		
			// Items still inside their backoff window are skipped; items already owned by this
			// process are in flight.
			if (waitUntilTimestamp > now) {
				double waitPeriod = waitUntilTimestamp - now;
				AppLogger.debug("AppInstalledClient", "wait " + waitPeriod/1000 + " seconds.");
				
			} else if (Util.isOwnProcess(msg)) {
				AppLogger.debug("AppInstalledClient", "already being processed, request=" + msg);

			} else {
				requestCount++;
				sendRequest(msg);
			}

			msg = queue.peekItemAt(i+1);
		}

		return requestCount;
	}

	@Override
	public boolean requiresConnection() {
		return true;
	}
	
	
	public void queueRequest(AppInstalledUpdatedRequest msg) {

        AppLogger.info("AppInstalledClient", "app installed/updated request to be queued=" + msg);
		queue.pushItem(msg);
		// The new item is sent at once if it is eligible, instead of waiting for the next
		// scheduled pass.
		process();
	}

}
