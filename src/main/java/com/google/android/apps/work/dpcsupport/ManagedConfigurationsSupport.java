package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * Enables or disables the proxy through which Play Store sets managed configurations on behalf
 * of the admin.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ManagedConfigurationsSupport {
  private static final String MANAGED_CONFIGURATIONS_PROXY_SERVICE =
      "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy";

  private final Context context;
  private final ComponentName adminComponent;

  /**
   * Creates a {@code ManagedConfigurationsSupport}.
   *
   * @param context A Context object.
   * @param adminComponent The {@link ComponentName} of the admin.
   */
  public ManagedConfigurationsSupport(final Context context,
      final ComponentName adminComponent) {
    // Both arguments are checked eagerly so misuse fails at construction rather than on a later
    // call.
    if (context == null) {
      throw new NullPointerException("Context cannot be null");
    }
    if (adminComponent == null) {
      throw new NullPointerException("Admin component cannot be null");
    }
    this.context = context;
    this.adminComponent = adminComponent;
  }

  /**
   * Enables managed configurations support.
   *
   * @throws IllegalStateException if the proxy service is missing from the manifest.
   */
  public void enableManagedConfigurations() {
    final PreconditionsHelper preconditionsHelper =
        new PreconditionsHelper(context, adminComponent, new DevicePolicyManagerHelper(context));
    // Enabling without the proxy service declared would store an admin that no service can use, so
    // this throws instead.
    if (!preconditionsHelper.ensureHasService(MANAGED_CONFIGURATIONS_PROXY_SERVICE)) {
      Log.e("dpcsupport",
          String.format("Missing service %s in manifest.", MANAGED_CONFIGURATIONS_PROXY_SERVICE));
      throw new IllegalStateException(
          String.format("Missing service %s in manifest.", MANAGED_CONFIGURATIONS_PROXY_SERVICE));
    }

    ManagedConfigurationsProxyHandler.enable(context, adminComponent);
  }

  /**
   * Disables app restrictions support for managed configurations.
   */
  public void disableManagedConfigurations() {
    ManagedConfigurationsProxyHandler.disable(context);
  }

}
