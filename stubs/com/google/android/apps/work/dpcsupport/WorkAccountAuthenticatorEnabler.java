/*
 * Stand-in for WorkAccountAuthenticatorEnabler of Google's work-account support library (not
 * served): a device or profile owner asks Play services to switch on the work account
 * authenticator.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;

class WorkAccountAuthenticatorEnabler {
  private final Context context;
  private final ComponentName admin;
  private final DevicePolicyManagerHelper devicePolicyManagerHelper;
  private final WorkAccountApiHelper workAccountApiHelper;

  WorkAccountAuthenticatorEnabler(Context context, ComponentName admin,
      DevicePolicyManagerHelper devicePolicyManagerHelper,
      WorkAccountApiHelper workAccountApiHelper) {
    this.context = context;
    this.admin = admin;
    this.devicePolicyManagerHelper = devicePolicyManagerHelper;
    this.workAccountApiHelper = workAccountApiHelper;
  }

  /** Returns null when the authenticator is on, else why not. */
  WorkingEnvironmentCallback.Error enableWorkAuthenticator() {
    if (!devicePolicyManagerHelper.isDeviceOrProfileOwner()) {
      return WorkingEnvironmentCallback.Error.FAILED_PRECONDITION;
    }
    if (!workAccountApiHelper.setWorkAuthenticatorEnabled(true)) {
      return WorkingEnvironmentCallback.Error.FAILED_TO_ENABLE_WORK_AUTHENTICATOR;
    }
    return null;
  }
}
