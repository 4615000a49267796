/*
 * Stand-in for the constants of Google's work-account support library (not served). The Play
 * Store's signing certificates are not part of this stand-in: both keys are empty signatures that
 * match no installed package, so the managed-configurations proxy refuses every caller.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.pm.Signature;

final class Constants {
  private Constants() {
  }

  static final Signature PLAY_STORE_RELEASE_KEY = new Signature(new byte[0]);
  static final Signature PLAY_STORE_DEBUG_KEY = new Signature(new byte[0]);
}
