/*
 * Stand-in for DevicePolicyManagerHelper of Google's work-account support library (not served):
 * whether this app is device or profile owner, from Android's DevicePolicyManager.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

class DevicePolicyManagerHelper {
  private final Context context;
  private final DevicePolicyManager devicePolicyManager;

  DevicePolicyManagerHelper(Context context) {
    this.context = context;
    this.devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
  }

  boolean isDeviceOwner() {
    return devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
  }

  boolean isProfileOwner() {
    return devicePolicyManager.isProfileOwnerApp(context.getPackageName());
  }

  boolean isDeviceOrProfileOwner() {
    return isDeviceOwner() || isProfileOwner();
  }
}
