/*
 * Handles the server's reply to one outgoing text message. On success or failure it cleans up
 * local copies of any attachment, then broadcasts the outcome, with the server-assigned id when
 * one is parsed, to a specific receiver guarded by a permission. The constructor captures
 * everything needed, so one instance serves one message. A reported failure deletes the original
 * attachment as well, while a success reply removes it only when deleteAfterSend is set.
 */
package messaging;

import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.FileUtils;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.brisaro.BrisaRoHelper;

import app.devicestate.DeviceStateReporter;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TextMessageCallback implements Callback<RestResult> {
    /**
     * Local id of the message, sent back in the broadcast so the receiver can match it; the
     * server's own id travels separately.
     */
    private final long messageId;
    private final Context context;
    private PrefManager config;
    private DeviceStateReporter apiClient;
    private BrisaRoHelper helper;
    private String sender;
    private String meta;
    private String content;
    private String filePath;
    private long dateSent;
    /**
     * When set, the original attachment and its parent folder (if under external storage) are
     * removed after any reply.
     */
    private boolean deleteAfterSend = false;

    public TextMessageCallback(Context context,
                               long messageId,
                               String sender,
                               PrefManager config,
                               DeviceStateReporter apiClient,
                               BrisaRoHelper helper,
                               String meta,
                               String content,
                               String filePath,
                               long dateSent,
                               boolean deleteAfterSend) {

        this.context = context;
        this.messageId = messageId;
        this.sender = sender;
        this.config = config;
        this.apiClient = apiClient;
        this.helper = helper;
        this.meta = meta;
        this.content = content;
        this.filePath = filePath;
        this.dateSent = dateSent;
        this.deleteAfterSend = deleteAfterSend;
    }

    /**
     * The same-named copy in the app's external files dir and in its cache dir is always removed.
     * The original goes only when deleteAfterSend or deleteImmediately is set. If the external dir
     * is unavailable, nothing is deleted, not even the original.
     */
    private void deleteFiles(boolean deleteImmediately) {
        File messageFileFromPath  = new File(filePath);
        File messageParentFolder = messageFileFromPath.getParentFile();
        File externalFileStorage =context.getExternalFilesDir(null);
        if (externalFileStorage == null) {
            return;
        }
        // Only the copy directly in the external files root is checked, matched by file name
        // alone, not any copy in its subfolders.
        File fileToDelete = new File(externalFileStorage.getPath(),messageFileFromPath.getName());

        if (fileToDelete.exists()) {
            fileToDelete.delete();
        }
        File cachedCopy = new File(context.getCacheDir(), messageFileFromPath.getName());
        if (cachedCopy.exists()) {
            cachedCopy.delete();
        }

        if (deleteAfterSend || deleteImmediately) {
            messageFileFromPath.delete();
        }

        // A plain substring test on paths; File.delete removes a directory only when it is empty,
        // so a folder still holding files stays.
        if (deleteAfterSend &&
                messageParentFolder.getPath().contains(externalFileStorage.getPath())) {
            messageParentFolder.delete();
        }
    }


    /**
     * Reads the JSON in the result data and takes the first entry of its messageIdsFromServer
     * array, so {"messageIdsFromServer":["17","18"]} gives "17". A null result, null data, or
     * malformed or missing JSON (logged) yields null.
     */
    private String parseMessageId(RestResult result) {
        String serverMessageId = null;

        if (result == null) {
            return null;
        }

        String data = result.getData();
        if (data == null) {
            return null;
        }

        JSONObject object = null;
        try {
            object = (new JSONObject(data));
            JSONArray messageIdsFromServer = object.getJSONArray("messageIdsFromServer");
            serverMessageId = messageIdsFromServer.getString(0);
        } catch (JSONException ex) {
            AppLogger.error("TextMessageCallback","JSONException at success",ex);
        }

        return serverMessageId;
    }

    /**
     * An explicit component limits delivery to one receiver class, which must also hold the
     * permission given to sendBroadcast.
     */
    private void sendStatusBroadcast(boolean success, String messageId, int errorStatusCode) {
        Intent intent = new Intent("bormdm.intent.action.MESSAGE_STATUS_SEND");
        intent.setClassName("com.deskcenter.mobile.messaging",
                "com.lannomex.android.bormessaging.receiver.MessageStatusReceiver");

        intent.putExtra("message_id", this.messageId);
        intent.putExtra("Sender", sender);
        intent.putExtra("ServerMessageId", messageId);
        intent.putExtra("Success", success);

        // A success from sender admin is reported as delivered, other successes as sent, and
        // everything else as failed; error_code is attached only on failure.
        String status = null;
        if (success) {
            if ("admin".equals(sender)) {
                status = "delivered";
            } else {
                status = "sent";
            }
        } else {
            status = "failed";
        }

        intent.putExtra("status", status);
        if (!success) {
            intent.putExtra("error_code", errorStatusCode);
        }

        context.sendBroadcast(intent, "com.lannomex.android.bormdm.MESSAGE_SEND");
    }

    @Override
    public void success(RestResult result, Response response) {

        // Any status other than success, including an unknown or null one, leaves success false,
        // so the broadcast reports failure with error code 0.
        boolean success = false;
        String serverMessageId = null;

        if (result == null) {
            AppLogger.warn("TextMessageCallback","result is null");
        } else if ("fail".equals(result.getStatus())) {
            AppLogger.warn("TextMessageCallback","status is 'fail', data=" + result.getData());
        } else if ("error".equals(result.getStatus())) {
            AppLogger.warn("TextMessageCallback","status is 'error'. message=" + result.getMessage());
        } else if ("success".equals(result.getStatus())) {
            AppLogger.info("TextMessageCallback","Message sent successfully");
            success = true;
            serverMessageId = parseMessageId(result);
        }

        // Only messages with an attachment path get cleanup; passing false keeps the original
        // unless deleteAfterSend is set.
        if (filePath != null && !filePath.equals("")) {
            deleteFiles(false);
        }

        sendStatusBroadcast(success, serverMessageId, 0);
    }

    @Override
    public void failure(RetrofitError error) {
        // Stays -1 for network errors and for errors with no HTTP response; otherwise it becomes
        // the HTTP status, such as 500.
        int errorStatusCode = -1;
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            AppLogger.warn("TextMessageCallback","network error");
        } else {

            if (error.getResponse() != null) {
                AppLogger.warn("TextMessageCallback","retrofit response body: " +
                        new FileUtils().readResponseBody(error.getResponse().getBody()));
                errorStatusCode = error.getResponse().getStatus();
                AppLogger.warn("TextMessageCallback","statusCode=" + errorStatusCode);
            } else {
                AppLogger.warn("TextMessageCallback","unexpected error=" + error);
            }
        }

        if (filePath != null && !filePath.equals("")) {
            // Passing true removes the original attachment even when deleteAfterSend is not set.
            deleteFiles(true);
        }

        sendStatusBroadcast(false, null, errorStatusCode);
    }
}
