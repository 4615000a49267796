/*
 * Retrofit 2 form of the same details request, returning the raw response body wrapped in an
 * RxObservable.
 */
package app.playstore;

import reactive.RxObservable;

import okhttp3.ResponseBody;

import retrofit2.Response;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GooglePlayRxApi {
    @GET("/store/apps/details")
    public RxObservable<Response<ResponseBody>> fetchDetailsRx(@Query("id") String str);
}
