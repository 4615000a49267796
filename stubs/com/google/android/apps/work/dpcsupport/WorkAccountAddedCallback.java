/*
 * Stand-in for WorkAccountAddedCallback of Google's work-account support library (not served):
 * told whether the managed Google Play account could be added.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

public abstract class WorkAccountAddedCallback {

  /** Why the work account was not added. */
  public enum Error {
    AUTHENTICATION_FAILED,
    EXCEPTION_ADDING_ACCOUNT
  }

  public abstract void onAccountReady(Account account, String deviceHint);

  public abstract void onFailure(Error error);
}
