/*
 * Handles the reply to the status PUT. A reply whose status is "success" marks the root status as
 * sent in PreferenceStore, other replies are only logged, and the last connection time is stored
 * whenever the server answered.
 */
package app.alririo;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.LogFileCollector;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.RestResult;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AlriRioCallback implements Callback<RestResult> {

	private PreferenceStore prefs = null;

	public AlriRioCallback(Context context) {
		prefs = new PreferenceStore(context);
	}

	@Override
	public void success(RestResult result, Response response) {
		AppLogger.debug("AlriRioCallback", "Success: " + result);
		// Only the exact status "success" sets this. "fail", "error", any other value and a null
		// result all leave the sent flag untouched, so a later check() sends the report again.
		boolean isSuccess = false;

		if (result == null) {
			AppLogger.warn("AlriRioCallback", "result is null");
		} else {
			if ("fail".equals(result.getStatus())) {
				AppLogger.warn("AlriRioCallback", "status is 'fail', data=" + result.getData());
			} else if ("error".equals(result.getStatus())) {
				AppLogger.warn("AlriRioCallback", "status is 'error'. message=" + result.getMessage());
			} else if ("success".equals(result.getStatus())) {
				isSuccess = true;
			}
		}

		if (isSuccess) {
			prefs.setRootStatusSend(true);
		}
		// Runs for every parsed reply, including null or failed ones, since any answer proves the
		// server was reached.
		prefs.setLastConnectionTime(System.currentTimeMillis());

	}

	@Override
	public void failure(RetrofitError e) {
		AppLogger.debug("AlriRioCallback", "Error: " + e);
		// A network failure means the server was never reached, so the last connection time is
		// left as it was.
		if (e.getKind() == RetrofitError.Kind.NETWORK) {
			// Network error
			AppLogger.warn("AlriRioCallback", "Network error");
		} else {
			Response r = e.getResponse();
			if (r != null) {
				LogFileCollector logFileCollector = new LogFileCollector();
				AppLogger.warn("AlriRioCallback", "retrofit response body: " + logFileCollector.readResponseBody(r.getBody()));

				// An HTTP error response still shows that the server answered.
				prefs.setLastConnectionTime(System.currentTimeMillis());
				AppLogger.warn("AlriRioCallback", "StatusCode=" + r.getStatus());
			} else {
				AppLogger.warn("AlriRioCallback", "Unexpected error=" + e);
				// Unexpected error
			}
		}
	}
}
