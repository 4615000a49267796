/*
 * Stand-in for DisableEnrollerAccountSyncHelper of Google's work-account support library (not
 * served): on a device this app owns, stops syncing the Google accounts added during setup, with
 * Android's ContentResolver.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

class DisableEnrollerAccountSyncHelper {
  private final Context context;

  DisableEnrollerAccountSyncHelper(Context context) {
    this.context = context;
  }

  void disableSyncIfNecessary() {
    if (!new DevicePolicyManagerHelper(context).isDeviceOwner()) {
      return;
    }
    try {
      for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
        ContentResolver.cancelSync(account, null);
      }
    } catch (SecurityException e) {
      Log.w("dpcsupport", "Cannot stop enroller account sync.", e);
    }
  }
}
