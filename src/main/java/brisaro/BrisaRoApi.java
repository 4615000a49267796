/*
 * Declares the Retrofit call that PUTs a manual command body to the path for the given uuid and
 * returns the server's RestResult.
 */
package brisaro;

import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.brisaro.BrisaRoMessageRequest;

import retrofit.http.Body;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface BrisaRoApi {
    @PUT("/devicescommands/manual/{uuid}")
    RestResult sendManualCommand(@Path("uuid") String uuid, @Body BrisaRoMessageRequest messageRequest);
}
