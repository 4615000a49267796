/*
 * Retrofit declaration of one asynchronous PUT that sends an AlriRioRequest to a device's status
 * path, keyed by its udid, and delivers the reply to a Callback.
 */
package app.alririo;

import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.management.alririo.AlriRioRequest;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface AlriRioApi {
	@PUT("/devices/{udid}/status")
	void updateStatus(
			@Path("udid") String udid,
			@Body AlriRioRequest request,
			Callback<RestResult> c);
}
