/*
 * Stand-in for PreconditionsHelper of Google's work-account support library (not served): checks
 * that this app's manifest declares the permissions and services the library needs.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

class PreconditionsHelper {
  private final Context context;
  private final ComponentName admin;
  private final DevicePolicyManagerHelper devicePolicyManagerHelper;

  PreconditionsHelper(Context context, ComponentName admin,
      DevicePolicyManagerHelper devicePolicyManagerHelper) {
    this.context = context;
    this.admin = admin;
    this.devicePolicyManagerHelper = devicePolicyManagerHelper;
  }

  boolean ensureHasPermissions(String[] permissions) {
    try {
      PackageInfo info = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
      List<String> requested = info.requestedPermissions == null
          ? Arrays.<String>asList() : Arrays.asList(info.requestedPermissions);
      for (String permission : permissions) {
        if (!requested.contains(permission)) {
          Log.e("dpcsupport", "Missing permission in manifest: " + permission);
          return false;
        }
      }
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  boolean ensureHasService(String serviceClassName) {
    try {
      context.getPackageManager().getServiceInfo(
          new ComponentName(context.getPackageName(), serviceClassName), 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
}
