/*
 * Stand-in for WorkingEnvironmentCallback of Google's work-account support library
 * (com.google.android.apps.work.dpcsupport), which is not served: told how preparing the
 * work environment (Play Store, Play Services, accounts) went.
 */
package com.google.android.apps.work.dpcsupport;

public abstract class WorkingEnvironmentCallback {

  /** Why preparing the working environment failed. */
  public enum Error {
    PLAY_STORE_NOT_FOUND,
    PLAY_SERVICES_NOT_FOUND,
    PLAY_STORE_OUTDATED,
    PLAY_SERVICES_OUTDATED,
    FAILED_PRECONDITION,
    FAILED_TO_DOWNLOAD_PLAY_STORE,
    FAILED_TO_INSTALL_PLAY_STORE,
    FAILED_TO_CHECKIN,
    FAILED_TO_UPDATE_PLAY_SERVICES,
    FAILED_TO_REMOVE_ENROLLER_ACCOUNT,
    FAILED_TO_ENABLE_WORK_AUTHENTICATOR
  }

  public abstract void onSuccess();

  public abstract void onFailure(Error error);

  /** Progress from 0 to 1; ignored unless overridden. */
  public void onProgressChange(float progress) {
  }
}
