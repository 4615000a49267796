/*
 * Fetches a device's pending command from the server through a Retrofit adapter. fetchCommand
 * first resolves the server URL through initApi and then makes the blocking GET. A success updates
 * the stored last-connection time. A request rejected with 400, 401 or 403 yields the null-command
 * sentinel, and any other failure yields null.
 */
package command;

import android.app.NotificationManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.FileUtils;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.crypto.OkClientFactory;
import com.lannomex.android.bormdm.app.pushmessage.Command;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

import enrollment.HeaderInterceptor;
import enrollment.UnauthorizedErrorHandler;

public class CommandClient {
	private RestAdapter restAdapter = null;
	private final Context context;
	private final PrefManager store;
	private CommandApi api;
	
	public CommandClient(Context context) {
		this.context = context;
		this.store = new PrefManager(context);
	}
	
	/**
	 * Builds the adapter with the app's OkHttp client, the header interceptor and an error handler
	 * wired to notifications, preferences and the Android helper, and sends Retrofit's BASIC-level
	 * log lines to AppLogger.
	 */
	private CommandApi createApi(String serverUrl) {
		if (restAdapter != null)
			return restAdapter.create(CommandApi.class);
		
		AndroidHelper androidHelper = new AndroidHelper(context);
		HeaderInterceptor headerInterceptor = new HeaderInterceptor(
				androidHelper, false);
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		RestAdapter restAdapter =
		    new RestAdapter.Builder()
		        .setEndpoint(serverUrl)  
		        .setLogLevel(RestAdapter.LogLevel.BASIC)
		        .setLog(new RestAdapter.Log() {
					
					@Override
					public void log(String s) {
						AppLogger.debug("CommandClient", s);
					}
				})
		        .setClient(new OkClientFactory(context).createDefaultClient())
		        .setRequestInterceptor(headerInterceptor)
		        .setErrorHandler(new UnauthorizedErrorHandler(
						new NotificationHelper(context, notificationManager), store, androidHelper))
		        .build();
		
		return restAdapter.create(CommandApi.class);
	}
	
	/**
	 * Reads the server URL on every call and returns false without touching api when none is
	 * configured.
	 */
	private boolean initApi() {
		String serverUrl = Util.getServerUrl(context);
		if (serverUrl == null) 
        	return false;
		
		this.api = createApi(serverUrl);
		return true;
	}

	/**
	 * Returns null when no URL is set, or when the call fails with no response or with a status
	 * other than 400, 401 or 403. Returns Command.getNullCommand() for those three statuses.
	 */
	public Command fetchCommand(String deviceId) {
		boolean result = initApi();
		if (!result) {
			AppLogger.warn("CommandClient", "Server url is not set before get command!");
			return null;
		}
		
		Command command = null;
		try {
			command = api.getCommand(deviceId);
			// Runs only after getCommand returns without a RetrofitError, so failed calls leave
			// the last connection time unchanged.
			store.setLastConnectionTime(System.currentTimeMillis());
        } catch (RetrofitError error) {
            // Network failures carry no response, so they skip the status check and the method
            // returns null.
            if (error.getResponse() != null) {
            	int status = error.getResponse().getStatus();
            	AppLogger.warn("CommandClient", "status=" + status);
            	// Reading the error body here is for logging only and does not affect which value
            	// is returned.
            	AppLogger.error("CommandClient", "retrofit response body: "
        				 + new FileUtils().readResponseBody(error.getResponse().getBody()));

            	// bad request, unauthorized or forbidden
            	if (status == 400
            			|| status == 401 
            			|| status == 403)
            		command = Command.getNullCommand();
            }
        }
		return command;
	}

}
