/*
 * Handles the server's reply to one queued PushResult and decides whether the item leaves the
 * PushResultClient queue or waits for another attempt. Only a reply whose status is "success"
 * deletes it; a null body, any other status, or a Retrofit failure goes to scheduleRetry, which
 * stamps a wait-until time and writes the item back with updateResult. After 100 counted failures
 * the item is deleted instead.
 */
package app.push;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.FileUtils;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResult;

import java.net.HttpURLConnection;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PushResultCallback implements Callback<RestResult> {
    private final PushResult result;
    private PushResultClient client;
    private PrefManager settings;

    public PushResultCallback(PushResult commandResult, PushResultClient client, PrefManager settings) {
        this.result = commandResult;
        this.client = client;
        this.settings = settings;
    }

    private void scheduleRetry(boolean schedule) {
        // Give-up rule: at 100 counted failures the item is deleted rather than rescheduled;
        // without a queue id it is only logged.
        if ((result.getFailCount() >= 100)) {
            AppLogger.error("PushResultCallback", "Result Message: cannot send after 100 tries. msg: " + result);
            if(result.getQueueId()!=null)
                client.removeResult(result.getQueueId());
        } else {
            int failCount = result.getFailCount();
            int waitTime;
            AppLogger.warn("PushResultCallback", "fail count was: " + failCount);

            // Replaces the process id that prepareResult stamped before sending with the failed
            // marker; the item is written back below.
            result.setProcessId(PushMessage.PROCESS_ID_FAILED);
            if (schedule) {
                // Backoff grows with the fail count before this attempt: 0 gives no wait, 3 gives
                // 6 minutes, 15 or more are capped at 30 minutes; the count is then raised by one.
                waitTime = Math.min(2 * 60 * 1000 * (failCount), 30 * 60 * 1000); // 2 minutes per failure, at most 30 minutes
                result.setWaitUntilTimestamp(new Date().getTime() + waitTime);
                result.setFailCount(failCount + 1);
            } else {
                // Taken for HTTP 401: a fixed five-minute wait with the fail count unchanged, so
                // these replies never count toward the 100-try limit.
                result.setWaitUntilTimestamp(new Date().getTime() + 5 * 60 * 1000); // five minutes timeout for 401 errors
            }
            // Persists wait time, process id and count, so PushResultClient.process skips the item
            // until the wait-until time has passed.
            client.updateResult(result);

            AppLogger.info("PushResultCallback", "wait until time: " + new Date(result.getWaitUntilTimestamp()) + ", server id: " + result.getMessageId());
        }
    }

    @Override
    public void success(RestResult cmdResult, Response response) {
        AppLogger.debug("PushResultCallback", "pushResultCallback success: " + cmdResult);
        // Stays false for a null body, "fail", "error" or any other status value, all of which
        // lead to a retry.
        boolean success = false;
        if (cmdResult == null) {
            AppLogger.warn("PushResultCallback", "result is null");
            success = false;
        } else if ("fail".equals(cmdResult.getStatus())) {
            AppLogger.warn("PushResultCallback", "status is 'fail', data=" + cmdResult.getData());
            success = false;
        } else if ("error".equals(cmdResult.getStatus())) {
            AppLogger.warn("PushResultCallback", "status is 'error'. message=" + cmdResult.getMessage());
            success = false;
        } else if ("success".equals(cmdResult.getStatus())) {
            success = true;
        }

        if (success) {
            if(result.getQueueId() != null) {
                client.removeResult(this.result.getQueueId());
                AppLogger.info("PushResultCallback", "status is 'success' removed pushResult with id:"+result.getQueueId().toString());
            }
            else
                AppLogger.error("PushResultCallback", "status is 'success' but pushResult queueId is null");
        } else {
            // success is false on this branch, so the argument is always true and the item gets
            // the growing backoff.
            scheduleRetry(!success);
        }
        // Runs for every reply that reached success, whether or not the item was removed.
        settings.setLastConnectionTime(System.currentTimeMillis());
    }

    @Override
    public void failure(RetrofitError error) {
        AppLogger.debug("PushResultCallback", "pushResultCallback error: " + error);
        // Stays true for network errors, non-401 HTTP errors and errors without a response, which
        // all get the growing backoff.
        boolean setTimeout = true;
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            AppLogger.warn("PushResultCallback", "pushResultCallback network error");
        } else if (error.getResponse() != null) {
            AppLogger.warn("PushResultCallback", "retrofit response body: " + new FileUtils().readResponseBody(error.getResponse().getBody()));
            int statusCode = error.getResponse().getStatus();
            AppLogger.warn("PushResultCallback", "statusCode=" + statusCode);
            // no point in retrying immediately on these errors
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                setTimeout = false;
            }
            // Only failures that carry an HTTP response update the last connection time; network
            // and unexpected errors do not.
            settings.setLastConnectionTime(System.currentTimeMillis());
        } else {
            AppLogger.warn("PushResultCallback", "unexpected error=" + error);
        }
        scheduleRetry(setTimeout);
    }
}
