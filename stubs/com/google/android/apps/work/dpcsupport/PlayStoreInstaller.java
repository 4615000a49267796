/*
 * Stand-in for PlayStoreInstaller of Google's work-account support library (not served): installs
 * the downloaded Play Store package with Android's PackageInstaller and reports the result.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

class PlayStoreInstaller {
  private static final String ACTION_INSTALL_RESULT =
      "com.google.android.apps.work.dpcsupport.PLAY_STORE_INSTALL_RESULT";

  private final Context context;
  private final ComponentName admin;
  private final Handler handler;

  PlayStoreInstaller(Context context, ComponentName admin, Handler handler) {
    this.context = context;
    this.admin = admin;
    this.handler = handler;
  }

  void installPlayStore(InputStream apk, final WorkingEnvironmentCallback callback) {
    try {
      PackageInstaller installer = context.getPackageManager().getPackageInstaller();
      PackageInstaller.SessionParams params =
          new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      params.setAppPackageName("com.android.vending");
      int sessionId = installer.createSession(params);
      PackageInstaller.Session session = installer.openSession(sessionId);
      OutputStream out = session.openWrite("play_store", 0, -1);
      byte[] buffer = new byte[65536];
      int read;
      while ((read = apk.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
      session.fsync(out);
      out.close();
      apk.close();

      context.registerReceiver(new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
          c.unregisterReceiver(this);
          int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
              PackageInstaller.STATUS_FAILURE);
          if (status == PackageInstaller.STATUS_SUCCESS) {
            callback.onSuccess();
          } else {
            callback.onFailure(WorkingEnvironmentCallback.Error.FAILED_TO_INSTALL_PLAY_STORE);
          }
        }
      }, new IntentFilter(ACTION_INSTALL_RESULT), null, handler, Context.RECEIVER_NOT_EXPORTED);

      Intent result = new Intent(ACTION_INSTALL_RESULT).setPackage(context.getPackageName());
      PendingIntent pending = PendingIntent.getBroadcast(context, sessionId, result,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
      session.commit(pending.getIntentSender());
      session.close();
    } catch (Exception e) {
      Log.e("dpcsupport", "Play Store install failed.", e);
      handler.post(new Runnable() {
        @Override
        public void run() {
          callback.onFailure(WorkingEnvironmentCallback.Error.FAILED_TO_INSTALL_PLAY_STORE);
        }
      });
    }
  }
}
