package com.lannomex.android.bormdm.app.pushmessage;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;

import com.lannomex.android.bormdm.app.Util;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import command.PushMessageManager;

/**
 * Receives FCM messages and processes their device commands while the user is still locked
 * (Direct Boot) on Android 11 and higher.
 */
public class MyFirebaseMsgServiceDirectBoot extends FirebaseMessagingService {
  private PushMessageManager processor;

  @Override
  public void onMessageReceived(RemoteMessage message) {
    if (processor == null) {
      // Uses device-protected storage because credential-protected storage cannot be read before
      // the user unlocks.
      processor = new PushMessageManager(getApplicationContext().createDeviceProtectedStorageContext());
    }

    UserManager um = (UserManager) getApplicationContext().getSystemService(Context.USER_SERVICE);
    // Below Android 11, or once the user is unlocked, messages are ignored here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !um.isUserUnlocked()) {
      // Only process while the user is still locked.
      Util.setManagedMode(true);

      // Either key may be absent, in which case null is passed on.
      Map<String, String> data = message.getData();
      String deviceCommand = data.get("deviceCommand");
      String type = data.get("type");

      processor.handleDeviceCommand(deviceCommand, type);
    }
  }
}
