/*
 * Answers version questions about Play Store and Play Services by reading each installed package's
 * versionCode from PackageManager. The UpToDate checks compare against the larger of a preferred
 * version and the minimum, while the Compatible checks use only the minimum, so UpToDate can fail
 * where Compatible passes but never the reverse. The private version getters throw
 * IllegalArgumentException for a missing package, so callers check the isInstalled methods first.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Utility functions for dealing with Play Store and Play Services versions.
 */
class PlayServicesAndStoreUtils {
  private PackageManager packageManager;

  PlayServicesAndStoreUtils(Context context) {
    packageManager = context.getPackageManager();
  }

  private int getPlayServicesInstalledVersion() {
    try {
      PackageInfo pInfo = packageManager
          .getPackageInfo("com.google.android.gms", 0);
      return pInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalArgumentException("Play Services not installed", e);
    }
  }

  private int getPlayStoreInstalledVersion() {
    try {
      PackageInfo pInfo = packageManager.getPackageInfo(
          "com.android.vending", 0);
      return pInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalArgumentException("Play Store not installed", e);
    }
  }

  boolean isPlayServicesUpToDate(int preferredPlayServicesVersion) {
    int installedVersion = getPlayServicesInstalledVersion();
    // For example, a preferred version of 0 leaves the required version as the threshold, and a
    // preferred version above it raises the threshold to that value.
    int reqVersion = Math.max(preferredPlayServicesVersion, getRequiredPlayServicesVersion());
    Log.i("dpcsupport", String.format(
        "Play Services preferred version %d, actual version %d.", reqVersion, installedVersion));
    return installedVersion >= reqVersion;
  }

  boolean isPlayServicesVersionCompatible() {
    int installedVersion = getPlayServicesInstalledVersion();
    int reqVersion = getRequiredPlayServicesVersion();
    Log.i("dpcsupport", String.format("Play Services required version %d, actual version %d.",
        reqVersion, installedVersion));
    return installedVersion >= reqVersion;
  }

  boolean isPlayStoreUpToDate(int preferredPlayStoreVersion) {
    int installedVersion = getPlayStoreInstalledVersion();
    // Same rule for Play Store: a preferred version of 80800000 beats the minimum 80711100 and
    // becomes the threshold.
    int reqVersion = Math.max(preferredPlayStoreVersion, PlayServicesAndStoreConstants
        .PLAY_STORE_MIN_VERSION);
    Log.i("dpcsupport", String.format(
        "Play Store preferred version %d, actual version %d.", reqVersion, installedVersion));
    return installedVersion >= reqVersion;
  }

  boolean isPlayStoreVersionCompatible() {
    int installedVersion = getPlayStoreInstalledVersion();
    int reqVersion = PlayServicesAndStoreConstants.PLAY_STORE_MIN_VERSION;
    Log.i("dpcsupport", String.format("Play Store required version %d, actual version %d.",
        reqVersion, installedVersion));
    return installedVersion >= reqVersion;
  }

  /**
   * Takes the higher of the minimum constant and the version of the client library compiled into
   * the app, so a newer client library raises the bar.
   */
  static int getRequiredPlayServicesVersion() {
    return Math.max(PlayServicesAndStoreConstants.PLAY_SERVICES_MIN_VERSION,
        GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
  }

  /**
   * Flags 0 request no extra package details; any NameNotFoundException means not installed.
   */
  boolean isPlayServicesInstalled() {
    try {
      packageManager.getPackageInfo("com.google.android.gms", 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  boolean isPlayStoreInstalled() {
    try {
      packageManager.getPackageInfo("com.android.vending", 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
}
