/*
 * Retrofit endpoint that fetches a single policy by id as raw JSON.
 */
package app.policy2;

import com.google.gson.JsonObject;

import retrofit.http.GET;
import retrofit.http.Path;

public interface PolicyApi {

    @GET("/policies/{id}")
    JsonObject getPolicy(@Path("id") String appId);

}
