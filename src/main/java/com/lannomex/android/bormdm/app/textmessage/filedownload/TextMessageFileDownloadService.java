/*
 * Retrofit declaration for a streamed GET of one message's attachment, addressed by message id in
 * the path.
 */
package com.lannomex.android.bormdm.app.textmessage.filedownload;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Streaming;

public interface TextMessageFileDownloadService {
    @GET("/textmessages/attachments/{messageId}")
    @Streaming
    Response getFileWithMessageId(@Path("messageId") String messageId);
}
