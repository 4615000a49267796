/*
 * Stand-in for WorkAccountsRemovedCallback of Google's work-account support library (not served):
 * told whether the managed Google Play accounts were removed.
 */
package com.google.android.apps.work.dpcsupport;

public abstract class WorkAccountsRemovedCallback {

  /** Why the work accounts were not removed. */
  public enum Error {
    EXCEPTION_REMOVING_ACCOUNTS
  }

  public abstract void onSuccess();

  public abstract void onFailure(Error error);
}
