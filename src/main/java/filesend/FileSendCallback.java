/*
 * Handles the server's answer to one queued file upload. A result whose status is "success"
 * removes the queue item and deletes the local file. Any other status, a null result or a
 * transport error goes through handleFailure. That method either schedules a retry by setting the
 * item's wait time and saving it, or drops the item and file once the fail count reaches 10. When
 * an intent, extra key and broadcaster are all given, the outcome is broadcast as "success",
 * "wait" or "fail".
 */
package filesend;

import android.content.Intent;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.FileUtils;
import com.lannomex.android.bormdm.app.QueueDatabase;
import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.management.filesending.QueueFile;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import broadcast.IntentBroadcaster;

import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Callback for multi part file send. Deletes the queue object and the file if success.
 * <p/>
 * If fail, adds wait time to queue object.
 */
public class FileSendCallback implements Callback<RestResult> {

    private final QueueDatabase<QueueFile> queue;
    private final QueueFile file;
    /**
     * These three stay null with the two-argument constructor, and every broadcast is skipped
     * unless all three are set.
     */
    private Intent resultIntent;
    private String resultExtraKey;
    private IntentBroadcaster broadcaster;

    public FileSendCallback(QueueDatabase<QueueFile> queue,
                            QueueFile file,
                            Intent resultIntent,
                            String resultExtraKey,
                            IntentBroadcaster broadcaster) {
        this(queue, file);

        this.resultIntent = resultIntent;
        this.resultExtraKey = resultExtraKey;
        this.broadcaster = broadcaster;
    }

    public FileSendCallback(QueueDatabase<QueueFile> queue, QueueFile file) {
        this.file = file;
        this.queue = queue;
    }

    /**
     * Writes the status into the shared resultIntent's extra before each send, so the intent
     * carries the last status written.
     */
    private void broadcastStatus(String extraValue) {
        resultIntent.putExtra(resultExtraKey, extraValue);
        broadcaster.sendBroadcast(resultIntent);
    }

    private void deleteQueueFile(QueueFile queueFile) {
        if (!queueFile.deleteFile()) {
            AppLogger.error("QueueFileSendCallback", "Cannot delete file: " + queueFile.getFilePath());
        }
    }

    private void handleFailure(boolean retry) {
        // Items at or past 10 failures are removed instead of rescheduled; without a queue id only
        // the broadcast happens and the file stays.
        if (file.getFailCount() >= 10) {
            AppLogger.error("QueueFileSendCallback", "Result Message: cannot send after 100 tries. file: " + file);

            if (file.getQueueId() != null) {
                queue.deleteItem(file.getQueueId());
                deleteQueueFile(file);
            }

            if (broadcaster != null && resultIntent != null && resultExtraKey != null) {
                broadcastStatus("fail");
            }

            return;
        }

        int failCount = file.getFailCount();
        AppLogger.warn("QueueFileSendCallback", "fail count was: " + failCount);

        // The process id is set to the failed marker before saving, replacing the id the item
        // carried.
        file.setProcessId(PushMessage.PROCESS_ID_FAILED);

        if (retry) {
            // retry with larger time interval for each fail count (max 30 min)
            int waitTime = 120000;
            // Back-off grows by two minutes per earlier failure: count 0 retries at once, count 3
            // waits 360000 ms; count 9 gives 1080000 ms, so the 30-minute cap is never reached
            // before the drop at 10.
            int addTime = Math.min(waitTime * failCount, 1000 * 60 * 30);

            file.setWaitUntilTimestamp(new Date().getTime() + addTime);
            file.setFailCount(failCount + 1);
        } else {
            // A non-retry failure waits a fixed 5 minutes and leaves the fail count unchanged, so
            // it never reaches the drop limit.
            file.setWaitUntilTimestamp(new Date().getTime() + 1000 * 60 * 5);
        }

        // Saving persists the new wait time and count, so the sender skips the item until then.
        queue.updateItem(file);

        AppLogger.info("QueueFileSendCallback", "wait until time: " + new Date(file.getWaitUntilTimestamp()) +
                ", file path: " + file.getFilePath());

        if (broadcaster != null && resultIntent != null && resultExtraKey != null) {
            broadcastStatus("wait");
        }
    }

    /**
     * Checks the Retrofit response Status object for success status.
     */
    @Override
    public void success(RestResult restResult, Response response) {

        AppLogger.debug("QueueFileSendCallback", "success: " + restResult);
        boolean success;

        // Only an exact "success" status counts; "fail", "error", unknown statuses and a null body
        // are all treated as retryable failures.
        if (restResult == null) {
            AppLogger.warn("QueueFileSendCallback", "result is null");
            success = false;
        } else if ("fail".equals(restResult.getStatus())) {
            AppLogger.warn("QueueFileSendCallback", "status is 'fail', data=" + restResult.getData());
            success = false;
        } else if ("error".equals(restResult.getStatus())) {
            AppLogger.warn("QueueFileSendCallback", "status is 'error'. message=" + restResult.getMessage());
            success = false;
        } else if ("success".equals(restResult.getStatus())) {
            success = true;
        } else {
            AppLogger.error("QueueFileSendCallback", "wrong response format! status=" + restResult.getStatus());
            success = false;
        }

        if (success) {
            if (file.getQueueId() != null) {
                queue.deleteItem(file.getQueueId());
                deleteQueueFile(file);
            }

            if (broadcaster != null && resultIntent != null && resultExtraKey != null) {
                broadcastStatus("success");
            }

        } else {
            handleFailure(true);
        }
    }

    @Override
    public void failure(RetrofitError error) {

        AppLogger.debug("QueueFileSendCallback", "error: " + error);

        boolean retry = true;

        // Network errors and responses other than 401 retry with back-off; an HTTP 401 takes the
        // fixed 5-minute path.
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            AppLogger.warn("QueueFileSendCallback", "network error");
        } else if (error.getResponse() != null) {
            AppLogger.warn("QueueFileSendCallback", "retrofit response body: " + new FileUtils().readResponseBody(error.getResponse().getBody()));

            int statusCode = error.getResponse().getStatus();
            AppLogger.warn("QueueFileSendCallback", "statusCode=" + statusCode);

            if (statusCode == 401) {
                // unauthorized access
                retry = false;
            }

        } else {
            AppLogger.warn("QueueFileSendCallback", "unexpected error=" + error);
        }

        handleFailure(retry);
    }
}
