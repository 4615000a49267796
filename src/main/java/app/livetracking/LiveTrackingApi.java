/*
 * Retrofit interface that POSTs a batch of location items to the livetracking path and returns the
 * server's RestResult.
 */
package app.livetracking;

import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.brisaro.BrisaRoLocationItem;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.POST;

public interface LiveTrackingApi {
	
	@POST("/livetracking")
	public RestResult postLocations(@Body List<BrisaRoLocationItem> locations);

}
