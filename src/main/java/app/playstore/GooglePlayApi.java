/*
 * Retrofit 1 request for an app's store details page by package id, answered through a callback.
 */
package app.playstore;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public interface GooglePlayApi {
    @GET("/store/apps/details")
    public void fetchDetails(@Query("id") String str, Callback<Response> callback);
}
