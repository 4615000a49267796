/*
 * Declares the Retrofit call that PUTs one PushResult as the body to /devicescommands/{id} and
 * hands the server's RestResult to the callback.
 */
package app.push;

import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResult;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface CommandResultService {
    @PUT("/devicescommands/{id}")
    void sendCommandResult(@Path("id") String commandId, @Body PushResult result, Callback<RestResult> callback);
}
