/*
 * Retrofit interface for multipart uploads of log files, sent with the user name, device udid and
 * time zone as extra parts.
 */
package filesend;

import com.lannomex.android.bormdm.app.RestResult;

import retrofit.Callback;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

/**
 * File upload with multipart post.
 */
public interface FileSendApi {

    /**
     * Returns the result directly, so the call blocks the calling thread.
     */
    @Multipart
    @POST("/deviceslogs")
    public RestResult uploadDeviceLogs(
            @Part("userName") String userName,
            @Part("udid") String udid,
            @Part("timeZone") int timeZone,
            @Part("file") TypedFile logs);

    /**
     * Returns at once; the result or error is delivered to the Callback.
     */
    @Multipart
    @POST("/debuglogs")
    public void uploadDebugLogs(
            @Part("userName") String userName,
            @Part("udid") String udid,
            @Part("timeZone") int timeZone,
            @Part("debugLogs") TypedFile logs, Callback<RestResult> callback);
}
