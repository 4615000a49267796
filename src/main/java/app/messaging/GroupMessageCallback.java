/*
 * Retrofit callback for the group-message request that only logs the outcome. success reads the
 * RestResult status: a null result, "fail" (with data) and "error" (with message) log warnings,
 * "success" logs info, and any other status logs nothing. failure separates network errors from
 * the rest. For the rest it logs the body read by FileUtils and the status code when there is an
 * HTTP response, and otherwise the error itself.
 */
package app.messaging;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.FileUtils;
import com.lannomex.android.bormdm.app.RestResult;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GroupMessageCallback implements Callback<RestResult> {
    public GroupMessageCallback() {

    }

    @Override
    public void success(RestResult result, Response response) {
        // Null is checked first, and the constant-first equals lets a null status fall through
        // every branch without logging.
        if (result == null) {
            AppLogger.warn("GroupMessageCallback", "result is null");
        } else if ("fail".equals(result.getStatus())) {
            AppLogger.warn("GroupMessageCallback", "status is 'fail', data=" + result.getData());
        } else if ("error".equals(result.getStatus())) {
            AppLogger.warn("GroupMessageCallback", "status is 'error'. message=" + result.getMessage());
        } else if ("success".equals(result.getStatus())) {
            AppLogger.info("GroupMessageCallback", "Group Message sent successfully");
        }
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
            AppLogger.warn("GroupMessageCallback", "network error");
        } else {
            if (retrofitError.getResponse() != null) {
                AppLogger.warn("GroupMessageCallback", "retrofit response body: " + new FileUtils().readResponseBody(retrofitError.getResponse().getBody()));
                AppLogger.warn("GroupMessageCallback", "statusCode=" + retrofitError.getResponse().getStatus());
            } else {
                AppLogger.warn("GroupMessageCallback", "unexpected error=" + retrofitError);
            }
        }

    }
}
