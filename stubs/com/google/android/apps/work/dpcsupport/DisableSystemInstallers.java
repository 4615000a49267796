/*
 * Stand-in for DisableSystemInstallers of Google's work-account support library (not served):
 * remembers the system installers it was told to disable and enables again the ones no longer
 * named, through Android's DevicePolicyManager.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class DisableSystemInstallers {
  private static final String PREFS = "dpcsupport_disabled_installers";
  private static final String KEY = "disabled";

  private final Context context;
  private final ComponentName admin;

  DisableSystemInstallers(Context context, ComponentName admin) {
    this.context = context;
    this.admin = admin;
  }

  void cleanUpBlacklistedInstallers(List<String> blacklisted) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    Set<String> disabled = new HashSet<>(prefs.getStringSet(KEY, new HashSet<String>()));
    DevicePolicyManager dpm =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    for (String packageName : new HashSet<>(disabled)) {
      if (!blacklisted.contains(packageName)) {
        try {
          dpm.enableSystemApp(admin, packageName);
          disabled.remove(packageName);
        } catch (RuntimeException e) {
          Log.w("dpcsupport", "Cannot enable installer " + packageName, e);
        }
      }
    }
    disabled.addAll(blacklisted);
    prefs.edit().putStringSet(KEY, disabled).apply();
  }
}
