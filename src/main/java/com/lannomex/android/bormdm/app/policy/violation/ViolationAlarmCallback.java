/*
 * Handles the server reply to one queued violation report and decides whether its queue entry is
 * removed or rescheduled. A reply whose status is "success" deletes the entry. Any other reply,
 * and any transport failure, goes through reschedule, which stamps a failed process id, pushes
 * back the wait time and writes the request back to the queue. The queue is looked up with the
 * same key the client used, so these updates and deletions reach the client's stored items.
 */
package com.lannomex.android.bormdm.app.policy.violation;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.LogFileCollector;
import com.lannomex.android.bormdm.app.LogQueue;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import app.queue.QueueStore;

class ViolationAlarmCallback implements Callback<RestResult> {
    private final PreferenceStore prefs;
    private ViolationAlarmRequest request;

    private final LogQueue<ViolationAlarmRequest> queue;

    ViolationAlarmCallback(Context context, String serverUrl, ViolationAlarmRequest violationRequest) {
        request = violationRequest;
        prefs = new PreferenceStore(context);
        queue = new QueueStore(context).violationQueue(serverUrl);
    }

    /**
     * successfulConnection is false only for HTTP 401. That case waits a fixed 5 minutes and
     * leaves the fail count untouched, so such retries never move toward the 100-try cutoff.
     */
    private void reschedule(boolean successfulConnection) {
        // After 100 counted failures the item is dropped instead of retried. A request without a
        // queue id has nothing to delete.
        if (request.getFailCount() >= 100) {
            AppLogger.error("ViolationAlarmCallback", "Result Message: cannot send after 100 tries. msg: " + request);
            if(request.getQueueId() != null)
                queue.deleteItem(request.getQueueId());
            return;
        }

        int count = request.getFailCount();
        AppLogger.warn("ViolationAlarmCallback", "fail count was: " + count);
        request.setProcessId(PushMessage.PROCESS_ID_FAILED);

        if (successfulConnection) {
            // Backoff grows by 2 minutes per earlier failure and is capped at 30 minutes. Count 0
            // retries immediately, count 3 waits 6 minutes, and count 20 would wait 40 but is
            // capped to 30.
            long millis = Math.min(TimeUnit.MINUTES.toMillis(2) * count, TimeUnit.MINUTES.toMillis(30));
            request.setWaitUntilTimestamp((new Date()).getTime() + millis);
            request.setFailCount(++count);
        } else {
            request.setWaitUntilTimestamp((new Date()).getTime() + TimeUnit.MINUTES.toMillis(
                    5));
        }
        queue.updateItem(request);

        AppLogger.debug("ViolationAlarmCallback", "wait until time: " + new Date(request.getWaitUntilTimestamp()));
    }

    @Override
    public void success(RestResult result, Response arg1) {
        AppLogger.info("ViolationAlarmCallback", "Success: " + result);
        boolean backendSuccess = false;
        // Only the "success" status counts. A null result, "fail", "error" or any unknown status
        // all fall through to a retry.
        if (result == null) {
            AppLogger.warn("ViolationAlarmCallback", "result is null");
        }else if ("fail".equals(result.getStatus())) {
            AppLogger.warn("ViolationAlarmCallback", "status is 'fail', data=" + result.getData());
        } else if ("error".equals(result.getStatus())) {
            AppLogger.warn("ViolationAlarmCallback", "status is 'error'. message=" + result.getMessage());
        } else if ("success".equals(result.getStatus())) {
            backendSuccess = true;
        }

        if(backendSuccess) {
            if(request.getQueueId() != null) {
                queue.deleteItem(request.getQueueId());
            }
        } else {
            reschedule(true);
        }

        // Stamped after any parsed reply, because the server was reached even when it rejected the
        // report.
        prefs.setLastConnectionTime(System.currentTimeMillis());
    }

    @Override
    public void failure(RetrofitError arg0) {
        AppLogger.info("ViolationAlarmCallback", "Error: " + arg0);
        boolean successfulConnection = true;
        // Network errors still count as a reached connection, so they use the growing backoff and
        // advance the fail counter.
        if(arg0.getKind() == RetrofitError.Kind.NETWORK){
            AppLogger.warn("ViolationAlarmCallback", "Network error");
        }else if (arg0.getResponse() != null) {
            AppLogger.warn("ViolationAlarmCallback", "retrofit response body: " +
                    new LogFileCollector().readResponseBody(arg0.getResponse().getBody()));
            int statusCode = arg0.getResponse().getStatus();
            AppLogger.warn("ViolationAlarmCallback", "StatusCode=" + statusCode);
            if(statusCode==401) {
                successfulConnection = false;
            }
            // Set only when an HTTP response came back; network and unexpected errors leave the
            // last connection time alone.
            prefs.setLastConnectionTime(System.currentTimeMillis());
        } else {
            AppLogger.warn("ViolationAlarmCallback", "Unexpected error=" + arg0);
        }

        reschedule(successfulConnection);
    }
}
