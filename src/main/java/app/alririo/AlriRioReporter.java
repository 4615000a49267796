/*
 * Reports the device's root status to the server until a send succeeds. check() fires only when
 * PreferenceStore says the device is rooted and not yet reported, and a JWT token exists. It then
 * records a root policy violation and PUTs the stored root reason through AlriRioApi. The Retrofit
 * client is rebuilt from Util.getServerUrl on each send, and AlriRioCallback sets the sent flag on
 * a "success" reply, which stops further sends.
 */
package app.alririo;

import android.app.NotificationManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.AdminTimestampStore;
import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.crypto.OkClientFactory;
import com.lannomex.android.bormdm.app.management.alririo.AlriRioRequest;

import enrollment.HeaderInterceptor;
import enrollment.UnauthorizedErrorHandler;
import app.policy2.PolicyManager;
import retrofit.RestAdapter;

public class AlriRioReporter {
	private AlriRioApi api;
	private final Context context;
	private final PreferenceStore prefs;
	final private AdminTimestampStore deviceInfo;

	public AlriRioReporter(Context context) {
		this.context = context;
		this.prefs = new PreferenceStore(context);
		this.deviceInfo = new AdminTimestampStore(context);
		initApi();
	}

	private AlriRioApi createApi(String serverUrl) {
		if (restAdapter == null) {
			final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			final AndroidHelper deviceInfo = new AndroidHelper(context);
			// Requests are logged at BASIC level through AppLogger and carry the HeaderInterceptor
			// headers, and unauthorized errors go to UnauthorizedErrorHandler.
			return new RestAdapter.Builder().setEndpoint(serverUrl).setLogLevel(RestAdapter.LogLevel.BASIC)
					.setLog(new RestAdapter.Log() {
						@Override
						public void log(String message) {
							AppLogger.debug("AlriRioClient", message);
						}
					})
					.setClient(new OkClientFactory(context).createDefaultClient())
					.setRequestInterceptor(new HeaderInterceptor(deviceInfo, false))
					.setErrorHandler(new UnauthorizedErrorHandler(new NotificationHelper(context, notificationManager), prefs, deviceInfo))
					.build().create(AlriRioApi.class);
		}
		return restAdapter.create(AlriRioApi.class);
	}

	private RestAdapter restAdapter = null;

	/**
	 * Returns false and leaves api unchanged when no server URL is set, such as before enrollment.
	 */
	private boolean initApi() {

		String url = Util.getServerUrl(context);
		boolean result = false;
		if (null != url) {
			result = true;
			api = createApi(url);
		}

		return result;
	}

	private boolean sendAlriRio(final String reason) {
		boolean result = false;

		// Reading the URL again here picks up a server address that was set after construction.
		if (initApi()) {
			String udid = (new AdminTimestampStore(context)).getDeviceSerial();
			AlriRioCallback callback = new AlriRioCallback(context);
			api.updateStatus(udid, new AlriRioRequest(reason), callback);
			// True only means the request was queued, not that the server accepted it; the outcome
			// reaches AlriRioCallback alone.
			result = true;
		} else {
			AppLogger.error("AlriRioClient", "Server url is not set before enroll!");
		}

		return result;
	}

	public boolean check() {
		boolean result = false;
		if (prefs.isRootStatus() && !prefs.isRootStatusSend() && deviceInfo.getJwtToken() != null) {
			new PolicyManager(context).reportViolation("root", prefs.getRootReason());
			result = sendAlriRio(prefs.getRootReason());
		}


		return result;
	}
}
