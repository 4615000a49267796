/*
 * Stand-in for CheckinHelper of Google's work-account support library (not served). A device
 * check-in is done by Google Play services, which is not rebuilt: the callback hears that
 * check-in could not be completed.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

class CheckinHelper {
  private final Context context;
  private final Handler handler;

  CheckinHelper(Context context, Handler handler) {
    this.context = context;
    this.handler = handler;
  }

  void ensureCheckinComplete(final WorkingEnvironmentCallback callback) {
    Log.w("dpcsupport", "Google Play services check-in not available.");
    handler.post(new Runnable() {
      @Override
      public void run() {
        callback.onFailure(WorkingEnvironmentCallback.Error.FAILED_TO_CHECKIN);
      }
    });
  }
}
