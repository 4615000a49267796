/*
 * Answers a monthly app-usage request. It fetches average per-month usage from SamsungAppManager
 * and sends it back as a success result together with the device serial. It sends a failure result
 * if the push has no payload, and an error result carrying the exception message if building the
 * JSON fails. The manager is created lazily unless one was injected.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import app.policy.SamsungAppManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppMonthlyUsageHandler extends PushMessageHandler {
  private static final String TAG = "AppMonthlyUsageHandler";
  private SamsungAppManager samsungAppManager;

  public AppMonthlyUsageHandler(Context ctx, PushMessage pushMessage) {
    super(ctx, pushMessage);
  }

  /**
   * Sends the result itself rather than returning it. If a put throws, nothing is sent here, and
   * run sends an error result instead.
   */
  private void setResultJSON(JSONArray apps) throws JSONException {
    JSONObject result = new JSONObject();

    result.put("status", "success");
    result.put("appList", apps);

    AndroidHelper android = new AndroidHelper(context);
    result.put("udid", android.getDeviceSerial());

    sendResult(result);
  }

  @Override
  public void run() {
    final JSONObject data = pushMessage.getData();
    // The payload is not read beyond this check, but a push without one is still answered with a
    // failure and not processed.
    if (data == null) {
      AppLogger.debug(TAG, "Data can not be null");

      JSONObject result = ResultJsonHelper.failDataNull();

      sendResult(result);
      return;
    }

    if (samsungAppManager == null) {
      samsungAppManager = new SamsungAppManager(context);
    }

    try {
      JSONArray apps = samsungAppManager.getAvgAppUsagePerMonth();

      setResultJSON(apps);
    } catch (JSONException e) {
      AppLogger.error(TAG, "Cannot parse json", e);
      JSONObject result = ResultJsonHelper.errorMessage(e.getMessage());

      sendResult(result);
    }
  }

  public void setSamsungAppManager(SamsungAppManager samsungAppManager) {
    this.samsungAppManager = samsungAppManager;
  }
}
