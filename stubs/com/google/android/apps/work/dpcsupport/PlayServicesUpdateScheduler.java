/*
 * Stand-in for PlayServicesUpdateScheduler of Google's work-account support library (not served).
 * Updating Google Play services goes through the Play Store's own update service, which is not
 * rebuilt: the callback hears that the update failed.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

class PlayServicesUpdateScheduler {
  private final Context context;
  private final Handler handler;

  PlayServicesUpdateScheduler(Context context, Handler handler) {
    this.context = context;
    this.handler = handler;
  }

  void updatePlayServices(final WorkingEnvironmentCallback callback) {
    Log.w("dpcsupport", "Play Store update service not available.");
    handler.post(new Runnable() {
      @Override
      public void run() {
        callback.onFailure(WorkingEnvironmentCallback.Error.FAILED_TO_UPDATE_PLAY_SERVICES);
      }
    });
  }
}
