/*
 * Fetches the agreement the server requires and reports a signature for it, over a Retrofit
 * service built against the server URL read from settings. Both public calls first run
 * initService, which looks up that URL and builds the service; without a URL they log and return
 * null or false without any request. A successful fetch records the last connection time in the
 * shared preferences, while a failed request ends in null or false rather than an exception.
 */
package agreement;

import android.app.NotificationManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.FileUtils;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.agreement.Agreement;
import com.lannomex.android.bormdm.app.crypto.OkClientFactory;
import enrollment.HeaderInterceptor;
import enrollment.UnauthorizedErrorHandler;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

public class AgreementClient {
	private final Context context;
	/**
	 * Stays null in this class, so createService takes its builder branch on each call.
	 */
	private RestAdapter restAdapter = null;
	private AgreementService service;
	private PrefManager preferences;
	
	public AgreementClient(Context context) {
		this.context = context;
		this.preferences = new PrefManager(context);
	}

	
	/**
	 * Builds the Retrofit service with the header interceptor, debug logging under the
	 * AgreementClient tag, the client from OkClientFactory and UnauthorizedErrorHandler for failed
	 * calls.
	 */
	private AgreementService createService(String baseUrl) {
		if (restAdapter == null) {
            AndroidHelper androidHelper = new AndroidHelper(context);
            HeaderInterceptor headerInterceptor = new HeaderInterceptor(androidHelper, false);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			return new RestAdapter.Builder()
					.setEndpoint(baseUrl)
					.setLogLevel(RestAdapter.LogLevel.BASIC)
					.setLog(new RestAdapter.Log() {
						@Override
						public void log(String str) {
							AppLogger.debug("AgreementClient", str);
						}
					})
					.setClient(new OkClientFactory(context).createDefaultClient())
					.setRequestInterceptor(headerInterceptor)
					.setErrorHandler(new UnauthorizedErrorHandler(new NotificationHelper(context, nm), preferences, androidHelper))
					.build()
					.create(AgreementService.class);
		}
		return restAdapter.create(AgreementService.class);
	}
	
	/**
	 * Rebuilds the service before every request so each request uses the current server URL;
	 * returns false when no URL is set.
	 */
	private boolean initService() {
		String baseUrl = Util.getServerUrl(context);
		if (baseUrl != null) {
			service = createService(baseUrl);
			return true;
		}
		return false;
	}

	public Agreement getAgreement()  {
		if (!initService()) {
			AppLogger.error("AgreementClient", "Server url is not set before get command!");
			return null;
		}
		Agreement result = null;
		try {
			result = service.checkAgreement();
			// Only reached when checkAgreement returns without throwing, so the stored time marks
			// the last successful fetch.
			preferences.setLastConnectionTime(System.currentTimeMillis());
		} catch (RetrofitError e) {
			if (e.getResponse() != null) {
				int status = e.getResponse().getStatus();
				AppLogger.error("AgreementClient", "status=" + status);
				String body = new FileUtils().readResponseBody(e.getResponse().getBody());
				AppLogger.info("AgreementClient", "retrofit response body: " + body);
				// Statuses 400, 401 and 403 return null at once; other statuses, and errors with
				// no response such as network failures, fall through with result still null.
				switch (status) {
					case 400:
					case 401:
					case 403:
						return null;
				}
			}
		}
		return result;
	}

	public boolean signAgreement(String id) {
		if (!initService()) {
			AppLogger.error("AgreementClient", "Server url is not set before enroll!");
			return false;
		}
		try {
			RestResult restResult = service.sendSignature(id);
			// Only a status field equal to success counts as signed; any other value, or a thrown
			// RetrofitError, gives false.
			return "success".equals(restResult.getStatus());
		} catch (RetrofitError e) {
			AppLogger.errorWithCause("AgreementClient", "signAgreement: ", e);
		}
		return false;
	}


}
