/*
 * Receives messages through a Messenger and, when enabled, turns each one into a
 * DevicePolicyManager.setApplicationRestrictions call made for a saved admin component. The static
 * enable and disable methods share state with handler instances only through a private preferences
 * file that holds the flattened admin component, so the setting outlives the process.
 * handleMessage drops a message when no component is saved or when the sending UID fails
 * isCallerPlayStore. Otherwise it reads the package name and the restrictions bundle from the
 * message data.
 */
package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;

/**
 * Handles messages from Play Store that set application restrictions through the saved admin
 * component.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ManagedConfigurationsProxyHandler extends Handler {
  static final String KEY_PACKAGE_NAME = "packageName";
  static final String KEY_APPLICATION_RESTRICTIONS = "applicationRestrictions";

  private static final String MANAGED_CONFIGURATIONS_ADMIN_COMPONENT_KEY =
      "managed_configurations_admin_component";
  private static final String MANAGED_CONFIGURATIONS_PREFERENCE_FILE =
      "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler";
  private final Context context;

  ManagedConfigurationsProxyHandler(final Context context) {
    this.context = context;
  }

  /**
   * Writes null, which the preferences editor treats as removing the key, so getAdminComponent
   * then returns null.
   */
  static void disable(final Context context) {
    saveAdminComponent(context, null);
    Log.i("dpcsupport", "Disabled application restrictions proxy.");
  }

  static void enable(final Context context, final ComponentName adminComponent) {
    saveAdminComponent(context, adminComponent.flattenToString());
    Log.i("dpcsupport", "Enabled application restrictions proxy.");
  }

  /**
   * unflattenFromString yields null for a string it cannot parse, so a malformed saved value also
   * leaves the proxy disabled.
   */
  private ComponentName getAdminComponent() {
    final String adminComponentName =
        context.getSharedPreferences(MANAGED_CONFIGURATIONS_PREFERENCE_FILE, Context.MODE_PRIVATE)
        .getString(MANAGED_CONFIGURATIONS_ADMIN_COMPONENT_KEY, null);
    return adminComponentName != null ? ComponentName.unflattenFromString(adminComponentName)
        : null;
  }

  /**
   * @return {@code true} if the caller of this service is Play Store, else {@code false}
   */
  private boolean isCallerPlayStore(final int sendingUid) {
    final PackageManager packageManager = context.getPackageManager();
    // A UID unknown to the package manager gives null, and a shared UID can give several packages;
    // the check passes if any of them is com.android.vending.
    String[] possiblePackageNames = packageManager.getPackagesForUid(sendingUid);
    final boolean playStore = possiblePackageNames != null
        && Arrays.asList(possiblePackageNames).contains("com.android.vending");
    if (playStore) {
      try {
        // Signatures are read from the installed com.android.vending package, and the check passes
        // if any of them equals one of the two keys in Constants.
        final PackageInfo packageInfo =
            packageManager.getPackageInfo("com.android.vending",
                PackageManager.GET_SIGNATURES);
        for (Signature signature : packageInfo.signatures) {
          if (signature.equals(Constants.PLAY_STORE_RELEASE_KEY)
              || signature.equals(Constants.PLAY_STORE_DEBUG_KEY)) {
            return true;
          }
        }
        Log.w("dpcsupport", "Play Store signature doesn't match.");
        return false;
      } catch (PackageManager.NameNotFoundException e) {
        // The package was just listed for the UID, so its absence here is treated as an
        // inconsistent state and the exception leaves handleMessage.
        throw new IllegalStateException("Play Store signature not found.");
      }
    } else {
      String per = Arrays.toString(possiblePackageNames);
      Log.w("dpcsupport",
          new StringBuilder(32 + String.valueOf(per).length())
          .append("Proxy caller ").append(per).append(" is not Play Store.").toString());
      return false;
    }
  }

  /**
   * commit writes to storage synchronously before returning.
   */
  private static void saveAdminComponent(final Context context,
      final String adminComponentName) {
    context.getSharedPreferences(MANAGED_CONFIGURATIONS_PREFERENCE_FILE, Context.MODE_PRIVATE)
        .edit()
        .putString(MANAGED_CONFIGURATIONS_ADMIN_COMPONENT_KEY, adminComponentName)
        .commit();
  }

  private void setApplicationRestrictions(final ComponentName adminComponent,
      final String packageName, final Bundle applicationRestrictions) {
    // Missing keys in the message data arrive here as null, and the exception then propagates out
    // of handleMessage.
    if (packageName == null) {
      throw new IllegalArgumentException("packageName cannot be null.");
    }
    if (applicationRestrictions == null) {
      throw new IllegalArgumentException("applicationRestrictions bundle cannot be null.");
    }
    ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
        .setApplicationRestrictions(adminComponent, packageName, applicationRestrictions);
    Log.i("dpcsupport", (packageName.length() != 0)
        ? "Application restrictions set for package ".concat(packageName)
        : new String("Application restrictions set for package "));
  }

  @Override
  public void handleMessage(final Message msg) {
    final ComponentName adminComponent = getAdminComponent();
    if (adminComponent == null) {
      Log.w("dpcsupport", "Application restrictions proxy is disabled.");
      return;
    }

    // Messenger fills in sendingUid for messages from other processes, which is what ties the
    // check to the sender.
    if (!isCallerPlayStore(msg.sendingUid)) {
      return;
    }

    setApplicationRestrictions(adminComponent, msg.getData().getString(KEY_PACKAGE_NAME),
        msg.getData().getBundle(KEY_APPLICATION_RESTRICTIONS));
  }
}
