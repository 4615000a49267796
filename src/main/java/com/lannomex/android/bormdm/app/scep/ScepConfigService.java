/*
 * Retrofit interface: getScepConf puts the id into GET /scepconfigurations/{id} and parses the
 * response body into a JsonObject.
 */
package com.lannomex.android.bormdm.app.scep;

import com.google.gson.JsonObject;

import retrofit.http.GET;
import retrofit.http.Path;

public interface ScepConfigService {
    @GET("/scepconfigurations/{id}")
    JsonObject getScepConf(@Path("id") String scepConfId);
}
