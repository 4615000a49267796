package enrollment;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.FileUtils;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.QueueDatabase;
import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.enrollment.AppInstalledUpdatedRequest;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import app.queue.QueueStore;

import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles the server reply to one queued install/update report. The item is removed from the queue
 * on success; on any failure it is rescheduled for a later retry.
 */
class AppInstalledUpdatedCallback implements Callback<RestResult> {

	private AppInstalledUpdatedRequest request;
	private PreferenceStore settings;
	private final QueueDatabase<AppInstalledUpdatedRequest> queue;

	AppInstalledUpdatedCallback(Context context, String userName, AppInstalledUpdatedRequest request)  {
		this.request = request;
		settings  = new PreferenceStore(context);
		final QueueStore queueStore = new QueueStore(context);
		queue = queueStore.appInstalledUpdatedQueue(userName);
	}


    private void retryRequest(boolean retryIncrease) {

        // After 100 failures the item is dropped so that it cannot stay in the queue forever.
        // Without a queue id there is nothing to delete.
        if (request.getFailCount() >= 100) {
            // give up
            AppLogger.warning("AppInstalledUpdatedCallback", "Result Message: cannot send after 100 tries. msg: " + request);

            if (request.getQueueId() != null) {
                queue.deleteItem(request.getQueueId());
            }
            return;
        }

        int failCount = request.getFailCount();
        AppLogger.verbose("AppInstalledUpdatedCallback", "fail count was: " + failCount);

        // Marking the request as failed releases it from this process, so a later process() pass
        // will send it again.
        request.setProcessId(PushMessage.PROCESS_ID_FAILED);

        if (retryIncrease) {
            final int minute = 1000 * 60; // msec
            // Backoff grows linearly and is capped at 30 minutes. Fail count 0 retries at once, 5
            // waits 10 minutes, and 15 or more waits the full 30.
            int waitPeriod = 2 * minute * failCount;
            final int maxWait = 30 * minute;
            waitPeriod = Math.min(waitPeriod, maxWait);

            final long retryInterval = waitPeriod;
            request.setWaitUntilTimestamp(new Date().getTime() + retryInterval);
            request.setFailCount(failCount + 1);

        }
        else {
            // just wait 5 minutes
            final long retryInterval = 300000L; // 5  * 60 * 1000;
            request.setWaitUntilTimestamp(new Date().getTime() + retryInterval);
        }

        // The new wait time and fail count only take effect once they are written back to the
        // queue.
        queue.updateItem(request);
        AppLogger.notice("AppInstalledUpdatedCallback", "wait until time: " + new Date(request.getWaitUntilTimestamp()));
    }


	@Override
	public void success(RestResult result, Response response) {
	    AppLogger.info("AppInstalledUpdatedCallback", "Success: " + result);

		boolean success = false;

        // A null or unknown status counts as a failure and is retried with backoff.
        if (result == null) {
            AppLogger.verbose("AppInstalledUpdatedCallback", "result is null");
        }
        else if ("fail".equals(result.getStatus())) {
            AppLogger.verbose("AppInstalledUpdatedCallback", "status is 'fail', data=" + result.getData());
        }
        else if ("error".equals(result.getStatus())) {
            AppLogger.verbose("AppInstalledUpdatedCallback", "status is 'error'. message=" + result.getMessage());
        }
        else if ("success".equals(result.getStatus())) {
            success = true;
        }

		if (success) {
            if (request.getQueueId() != null) {
                queue.deleteItem(request.getQueueId());
            }
        } else {
		    // retry increasing interval
            retryRequest(true);
        }

		// Any reply from the server counts as a connection, even one whose status says it failed.
		settings.setLastConnectionTime(System.currentTimeMillis());

	}



	@Override
	public void failure(RetrofitError e) {
		AppLogger.info("AppInstalledUpdatedCallback", "Error: " + e);
        boolean retryIncrease = true;

		// A network error means the server was never reached, so the last-connection time is left
		// unchanged.
		if (e.getKind() == RetrofitError.Kind.NETWORK) {
			AppLogger.verbose("AppInstalledUpdatedCallback", "Network error");

		} else if (e.getResponse() != null) {
			final String bodyContent = new FileUtils().readResponseBody(e.getResponse().getBody());
			AppLogger.verbose("AppInstalledUpdatedCallback", "retrofit response body: " + bodyContent);
			int statusCode = e.getResponse().getStatus();
			AppLogger.verbose("AppInstalledUpdatedCallback", "StatusCode=" + statusCode);

			// A 401 retries on a fixed interval; every other HTTP error uses the growing interval.
			if (statusCode == 401) {
                retryIncrease = false;
			}
			settings.setLastConnectionTime(System.currentTimeMillis());

		} else {
			AppLogger.verbose("AppInstalledUpdatedCallback", "Unexpected error=" + e);
		}

		retryRequest(retryIncrease);
	}

}
