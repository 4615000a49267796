/*
 * Stand-in for EnrollerAccountRemover of Google's work-account support library (not served):
 * removes the Google accounts added while the device was set up, with Android's AccountManager.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

class EnrollerAccountRemover {
  private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

  private final Context context;

  EnrollerAccountRemover(Context context) {
    this.context = context;
  }

  /** Called off the main thread; true when no enroller account is left. */
  boolean removeEnrollerAccounts() {
    AccountManager accountManager = AccountManager.get(context);
    try {
      for (Account account : accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
        Bundle result = accountManager.removeAccount(account, null, null, null).getResult();
        if (!result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)) {
          return false;
        }
      }
      return true;
    } catch (Exception e) {
      Log.e("dpcsupport", "Removing enroller accounts failed.", e);
      return false;
    }
  }
}
