/*
 * Retrofit endpoint that fetches one device file by id, streamed rather than held in memory.
 */
package devicefiles;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Streaming;

public interface DeviceFileService {
    @GET("/deviceFiles/download/{deviceFileId}")
    @Streaming
    Response fetchDeviceFile(@Path("deviceFileId") String deviceFileId);
}
