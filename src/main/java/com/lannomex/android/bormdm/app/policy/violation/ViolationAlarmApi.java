/*
 * Declares the Retrofit PUT to /devices/violations: the request object becomes the body and the
 * outcome arrives asynchronously through the given callback.
 */
package com.lannomex.android.bormdm.app.policy.violation;

import com.lannomex.android.bormdm.app.RestResult;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.PUT;

public interface ViolationAlarmApi {

    @PUT("/devices/violations")
    void sendViolation(
            @Body ViolationAlarmRequest violationAlarmRequest,
            Callback<RestResult> cb
    );


}
