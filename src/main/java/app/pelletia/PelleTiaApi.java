/*
 * Retrofit declaration for the single status-update call: a POST with the device id in the URL
 * path and the request object as the body.
 */
package app.pelletia;

import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.pelletia.PelleTiaStatusRequest;

import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Path;

public interface PelleTiaApi {
    @POST("/devices/{udid}/updatePelleTiaStatus")
    RestResult updatePelleTiaStatus(@Path("udid") String udid,
                                    @Body PelleTiaStatusRequest data);
}
