/*
 * Applies or withdraws runtime permissions for this app's own package. It uses the Knox
 * application policy obtained fresh from EnterpriseDeviceManager rather than the inherited field.
 */
package app.policy;

import android.content.Context;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.lannomex.android.bormdm.app.AppLogger;

public class SamsungPermissionManager extends SamsungHomeShortcutManager {

  public SamsungPermissionManager(Context context) {
    super(context);
  }

  /**
   * Applies the runtime permission state for this application's own package.
   *
   * @param grant whether to grant the runtime permissions
   * @return true when permission is set properly
   */
  @Override
  public boolean grantAllRuntimePermissions(boolean grant) {
    // grant maps to policy value 1 and revoke to 0. The second argument of applyRuntimePermissions
    // is passed as null.
    int permissionVal = grant ? 1 : 0;
    boolean success = false;

    try {
      AppIdentity appID = new AppIdentity(this.context.getPackageName(), null);
      int result = EnterpriseDeviceManager.getInstance(this.context).getApplicationPolicy()
          .applyRuntimePermissions(appID, null, permissionVal);
      // Only result code 0 counts as success. Any other code is logged, and a caught
      // SecurityException is logged too; both leave the return value false.
      if (result == 0) {
        AppLogger.info("SamsungAppManagerMdm5", "Granted runtime permissions to package successfully");
        success = true;
      } else {
        AppLogger.error("SamsungAppManagerMdm5", "Failed to grant runtime permissions: " + result);
      }
    } catch (SecurityException se) {
      AppLogger.warn("SamsungAppManagerMdm5", "SecurityException in forceAllPermissions: " + se.getMessage());
    }
    return success;
  }

}
