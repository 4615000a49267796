/*
 * Retrofit endpoint for the certificate archive, marked streaming so its body is read as a stream.
 */
package app.callsync;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Streaming;

public interface CertificateService {

    @GET("/certificates/download")
    @Streaming
    Response fetchCertificateArchive();
}
