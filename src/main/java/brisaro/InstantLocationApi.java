/*
 * Declares two Retrofit endpoints that send an InstantLocationRequest: a PUT to one device's
 * manual-command path and a POST to the collection path.
 */
package brisaro;

import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.brisaro.InstantLocationRequest;

import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface InstantLocationApi {

    /**
     * Same path as BrisaRoApi.sendManualCommand, with a location request body.
     */
    @PUT("/devicescommands/manual/{uuid}")
    RestResult sendLocationToDevice(@Path("uuid") String uuid, @Body InstantLocationRequest request);

    /**
     * Unlike the PUT, this URL carries no uuid segment.
     */
    @POST("/devicescommands/manual")
    RestResult postLocationCommand(@Body InstantLocationRequest request);
}
