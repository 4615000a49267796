package com.google.android.apps.work.dpcsupport;

/**
 * Constants relating to which versions of Play Services and the Play Store to use.
 */
public class PlayServicesAndStoreConstants {
  private PlayServicesAndStoreConstants() {
  }

  /**
   * The minimum Play Services version we are prepared to accept.
   */
  static final int PLAY_SERVICES_MIN_VERSION = 11200000;

  static final String PLAY_SERVICES_MIN_VERSION_READABLE = "11.4.0";

  /**
   * The currently preferred Play Services version.
   */
  static final int PLAY_SERVICES_PREFERRED_VERSION = 12800000;

  /**
   * The minimum Play Store version we are prepared to accept.
   */
  static final int PLAY_STORE_MIN_VERSION = 80711100;

  /**
   * The currently preferred Play Store version.
   */
  static final int PLAY_STORE_PREFERRED_VERSION = 80841900;
}
