/*
 * Answers a last-usage request. It fetches the app last-usage list from the platform's app manager
 * and sends it back as a success result together with the device serial. The app manager is
 * created on first run unless one was supplied through setAppManager.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import app.policy.AppManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLastUsageHandler extends PushMessageHandler {
  private static final int MAX_ITEMS = 200;
  private static final String TAG = "AppLastUsageHandler";
  private AppManager appManager;

  public AppLastUsageHandler(Context context, PushMessage pushMessage) {
    super(context, pushMessage);
  }

  /**
   * Builds {"status":"success","payload":[...],"udid":serial}. If a put fails, the exception is
   * logged and the result is returned without the remaining keys.
   */
  private JSONObject createResultJson(JSONArray apps) {
    JSONObject result = new JSONObject();

    try {
      result.put("status", "success");
      result.put("payload", apps);
      AndroidHelper android = new AndroidHelper(context);
      result.put("udid", android.getDeviceSerial());
    } catch (JSONException e) {
      AppLogger.warn(TAG, "JSONException", e);
    }

    return result;
  }

  @Override
  public void run() {
    // Created lazily, so an app manager injected earlier through setAppManager is kept.
    if (appManager == null) {
      appManager = DeviceManagerFactory.getInstance().getAppManager(context);
    }

    try {
      // MAX_ITEMS (200) is passed to the app manager as the item count for the list.
      JSONArray apps = appManager.getLastUsageList(MAX_ITEMS);
      JSONObject result = createResultJson(apps);
      sendResult(result);
    } catch (NotSupportedException ne) {
      AppLogger.info(TAG, "NotSupportedException at logAllAppLastUsage");
    }
  }

  public void setAppManager(AppManager appManager) {
    this.appManager = appManager;
  }
}
