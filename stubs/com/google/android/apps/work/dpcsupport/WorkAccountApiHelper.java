/*
 * Stand-in for WorkAccountApiHelper of Google's work-account support library (not served). It
 * wraps Google Play services' work account API, which is not rebuilt: the work authenticator
 * cannot be switched on.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.util.Log;

class WorkAccountApiHelper {
  private final Context context;

  WorkAccountApiHelper(Context context) {
    this.context = context;
  }

  /** Returns whether the authenticator was switched; always false here. */
  boolean setWorkAuthenticatorEnabled(boolean enabled) {
    Log.w("dpcsupport", "Google Play services work account API not available.");
    return false;
  }
}
