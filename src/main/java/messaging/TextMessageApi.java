/*
 * Declares the text-message REST endpoints for a Retrofit client. Methods returning JsonArray run
 * synchronously and return the parsed body, while void methods taking a Callback send
 * asynchronously and report the decoded RestResult to it.
 */
package messaging;

import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.textmessage.TextMessageRequest;
import com.google.gson.JsonArray;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface TextMessageApi {

    /**
     * Three GETs share this path and differ only in their query parameters.
     */
    @GET("/textmessages")
    JsonArray fetchMessages(@Query("udidBased") boolean udidBased);

    @GET("/textmessages/after/{messageId}")
    JsonArray fetchMessagesAfter(@Path("messageId") String messageId,
                                 @Query("udidBased") boolean udidBased);

    /**
     * The messages of the given user; the GET returns the array as JSON.
     */
    @GET("/textmessages")
    JsonArray getMessages(@Query("userName") String userName);

    /**
     * The messages between the given user and one other user (a thread).
     */
    @GET("/textmessages")
    JsonArray getMessagesFrom(@Query("fromUserName") String fromUserName, @Query("userName") String userName);

    /**
     * Sends the request object as the request body.
     */
    @POST("/textmessages")
    void sendMessage(@Body TextMessageRequest message, Callback<RestResult> callback);

    /**
     * Multipart form: each argument becomes a named part, and the attachment file is carried with
     * its own MIME type, so the same POST path receives metadata and file together.
     */
    @Multipart
    @POST("/textmessages")
    void sendMessageWithAttachment(@Part("toUserName") String toUsersName,
                          @Part("dateSent") long sendDate,
                          @Part("content") String content,
                          @Part("fromUserName") String fromUserName,
                          @Part("fromUDID") String fromUDID,
                          @Part("encrypted") boolean encrypted,
                          @Part("uuid") String uuid,
                          @Part("meta") String meta,
                          @Part("attachment") TypedFile file,
                          @Part("deviceUDID") String deviceUDID,
                          Callback<RestResult> callback);
}
