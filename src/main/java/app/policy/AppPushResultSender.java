/*
 * Turns the outcome of app install and uninstall work into JSON payloads and queues them as
 * PushResult objects tied to the originating message id. Each send method builds its payload
 * through buildResultJson, creates the PushResultClient on first use, and enqueues the result. An
 * InvalidPushResultException is logged and that result is dropped. Generic sends derive the result
 * type from the AppInfo type, while the install-specific ones fix it to app_install.
 */
package app.policy;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.management.app.AppInfo;
import app.push.PushResultClient;
import com.lannomex.android.bormdm.app.pushmessage.result.InvalidPushResultException;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResult;

import org.json.JSONException;
import org.json.JSONObject;

// sends app install and uninstall results back as push results
public class AppPushResultSender {

  private final Context context;
  /**
   * Created on the first send rather than in the constructor, then reused for later sends.
   */
  private PushResultClient pushSender;

  public AppPushResultSender(Context context) {
    this.context = context;
  }

  /**
   * Success yields {"status":"success","data":{"state":message}} and failure yields
   * {"status":"error","message":errorMessage}. A JSONException is only logged, so the caller may
   * get a partly filled object. With org.json, putting a null value removes the key, so a failure
   * with a null errorMessage carries only the status field.
   */
  public JSONObject buildResultJson(boolean resultStatus, String message, String errorMessage) {

    JSONObject container = new JSONObject();
    JSONObject data = new JSONObject();

    try {
      if (resultStatus) {
        container.put("status", "success");
        data.put("state", message);
        container.put("data", data);
      } else {
        container.put("status", "error");
        container.put("message", errorMessage);
      }
    } catch (JSONException e) {
      AppLogger.warnWithCause("AppPushResultSender", "JSONException", e);
    }

    return container;
  }

  public void sendFailureResult(AppInfo appInfo, String errorMessage) {
    if (this.pushSender == null) {
      this.pushSender = PushResultClient.fromContext(this.context);
    }

    JSONObject jsonArray = buildResultJson(false, null, errorMessage);
    try {
      PushResult pushResult =
          new PushResult(appInfo.getMessageId(), getResultType(appInfo.getType()), jsonArray);
      this.pushSender.enqueue(pushResult);
    } catch (InvalidPushResultException e) {
      AppLogger.errorWithCause("AppPushResultSender", "Invalid push result!!!", e);
    }
  }

  public void sendResult(AppInfo appInfo, boolean resultStatus, String message) {
    if (this.pushSender == null) {
      this.pushSender = PushResultClient.fromContext(this.context);
    }

    // message is passed as both the success state and the error text, so whichever branch
    // buildResultJson takes reports the same string.
    JSONObject jsonArray = buildResultJson(resultStatus, message, message);
    try {
      PushResult pushResult =
          new PushResult(appInfo.getMessageId(), getResultType(appInfo.getType()), jsonArray);
      this.pushSender.enqueue(pushResult);
    } catch (InvalidPushResultException e) {
      AppLogger.errorWithCause("AppPushResultSender", "Invalid push result!!!", e);
    }
  }

  public void sendInstallSuccess(String messageId) {
    if (this.pushSender == null) {
      this.pushSender = PushResultClient.fromContext(this.context);
    }

    JSONObject jsonArray = buildResultJson(true, "success", null);
    try {
      PushResult pushResult = new PushResult(messageId, "app_install", jsonArray);
      this.pushSender.enqueue(pushResult);
    } catch (InvalidPushResultException e) {
      AppLogger.errorWithCause("AppPushResultSender", "Invalid push result!!!", e);
    }
  }

  public void sendInstallFailure(String messageId, String errorMessage) {
    if (this.pushSender == null) {
      this.pushSender = PushResultClient.fromContext(this.context);
    }

    JSONObject jsonArray = buildResultJson(false, null, errorMessage);
    try {
      PushResult pushResult = new PushResult(messageId, "app_install", jsonArray);
      this.pushSender.enqueue(pushResult);
    } catch (InvalidPushResultException e) {
      AppLogger.errorWithCause("AppPushResultSender", "Invalid push result!!!", e);
    }
  }

  /**
   * Maps AppInfo type 0 to app_install and 1 to app_uninstall. Any other type gives an empty
   * string, which PushResult receives as is.
   */
  private String getResultType(int type) {
    if (type == 0) {
      return "app_install";
    } else if (type == 1) {
      return "app_uninstall";
    } else {
      return "";
    }
  }
}
