/*
 * Stand-in for PlayStoreDownloader of Google's work-account support library (not served). The
 * Play Store package comes from Google's download server, which is not rebuilt: the listener
 * hears that the download failed.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;

class PlayStoreDownloader {

  /** Told how the Play Store download went. */
  interface DownloadCompleteListener {
    void onComplete(InputStream playStoreApkInputStream);

    void onFailure(WorkingEnvironmentCallback.Error error);

    void onProgressChange(float progress);
  }

  private final Context context;
  private final Handler handler;

  PlayStoreDownloader(Context context, Handler handler) {
    this.context = context;
    this.handler = handler;
  }

  void downloadPlayStore(final DownloadCompleteListener listener) {
    Log.w("dpcsupport", "Play Store download server not available.");
    handler.post(new Runnable() {
      @Override
      public void run() {
        listener.onFailure(WorkingEnvironmentCallback.Error.FAILED_TO_DOWNLOAD_PLAY_STORE);
      }
    });
  }
}
