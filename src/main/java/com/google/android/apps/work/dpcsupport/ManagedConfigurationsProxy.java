package com.google.android.apps.work.dpcsupport;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * A service through which Play Store sets application restrictions on behalf of the admin.
 * Incoming messages are handled by {@link ManagedConfigurationsProxyHandler}.
 */
public class ManagedConfigurationsProxy extends Service {
  private Messenger mMessenger;

  @Override
  public IBinder onBind(final Intent intent) {
    // Valid only after onCreate has built the messenger.
    return mMessenger.getBinder();
  }

  @Override
  public void onCreate() {
    mMessenger = new Messenger(new ManagedConfigurationsProxyHandler(getApplicationContext()));
  }
}
