/*
 * Stand-in for AndroidForWorkAccountSupport of Google's work-account support library (not served).
 * Adding a managed Google Play account needs Google's account service, which is not rebuilt: it
 * answers that no account can be added. Removing the work accounts is done with Android's own
 * AccountManager.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AndroidForWorkAccountSupport {
  static final String WORK_ACCOUNT_TYPE = "com.google.work";

  private final Context context;
  private final ComponentName admin;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  public AndroidForWorkAccountSupport(Context context, ComponentName admin) {
    if (context == null) {
      throw new NullPointerException("Context cannot be null");
    }
    if (admin == null) {
      throw new NullPointerException("Admin component cannot be null");
    }
    this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    this.admin = admin;
  }

  /** No Google account service here: the callback always hears that the account was not added. */
  public void addAndroidForWorkAccount(String token, final WorkAccountAddedCallback callback) {
    Log.w("dpcsupport", "Google account service not available: work account cannot be added.");
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        callback.onFailure(WorkAccountAddedCallback.Error.AUTHENTICATION_FAILED);
      }
    });
  }

  /** Removes every account of the work account type, off the main thread. */
  public void removeAllAndroidForWorkAccounts(final WorkAccountsRemovedCallback callback) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        boolean removed = true;
        AccountManager accountManager = AccountManager.get(context);
        try {
          for (Account account : accountManager.getAccountsByType(WORK_ACCOUNT_TYPE)) {
            Bundle result = accountManager.removeAccount(account, null, null, null).getResult();
            removed &= result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
          }
        } catch (Exception e) {
          Log.e("dpcsupport", "Removing work accounts failed.", e);
          removed = false;
        }
        final boolean success = removed;
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            if (success) {
              callback.onSuccess();
            } else {
              callback.onFailure(WorkAccountsRemovedCallback.Error.EXCEPTION_REMOVING_ACCOUNTS);
            }
          }
        });
      }
    }).start();
  }
}
