/*
 * Routes app-management policy calls between two back ends. Calls whose instance type is PARENT go
 * to a parentManager chosen once at construction, and every other instance type falls through to
 * the ManagedAppPolicy superclass. Launching, uninstalling and the usage, CPU and data queries
 * skip this check and always use parentManager. Two settings, uninstallation allowance and the
 * notification blacklist, have no parent path and throw NotSupportedException for PARENT.
 */
package app.policy;

import android.content.Context;

import com.lannomex.android.bormdm.app.KnoxManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.lannomex.android.bormdm.app.management.app.AppUsageDuration;

import java.util.List;

import org.json.JSONArray;

public class AppManagerDelegate extends ManagedAppPolicy {

  /**
   * Back end for PARENT calls and for the always-delegated methods. It is assigned only in the
   * constructor and stays null when neither device check passes, so those calls rely on one of the
   * two checks having held.
   */
  AppManager parentManager;

  public AppManagerDelegate(Context context) {
    super(context);
    // The Samsung check runs first, so a device that satisfies both checks gets SamAppManagerAddon
    // rather than the Knox app manager.
    if (Util.isSamsungVariant(context)) {
      this.parentManager = new SamAppManagerAddon(context);
    } else if (Util.isManagedDevice(context)) {
      this.parentManager = new KnoxManager(context).getAppManager();
    }
  }

  @Override
  public boolean setPackageBlacklisted(String packageName, boolean blacklisted,
                                       Util.InstanceType instanceType) throws NotSupportedException {
    // PARENT forwards the instance type unchanged to parentManager. Any other value, including
    // null, goes to the superclass; the setters below follow the same split.
    if (instanceType == Util.InstanceType.PARENT) {
      return this.parentManager.setPackageBlacklisted(packageName, blacklisted, instanceType);
    } else {
      return super.setPackageBlacklisted(packageName, blacklisted, instanceType);
    }
  }

  @Override
  public boolean setInstallationAllowed(boolean allowed, Util.InstanceType instanceType)
      throws NotSupportedException {
    if (instanceType == Util.InstanceType.PARENT) {
      return this.parentManager.setInstallationAllowed(allowed, instanceType);
    } else {
      return super.setInstallationAllowed(allowed, instanceType);
    }
  }

  @Override
  public boolean setAppUninstallationEnabled(String packageName, boolean enabled,
                                             Util.InstanceType instanceType) throws NotSupportedException {
    if (instanceType == Util.InstanceType.PARENT) {
      return this.parentManager.setAppUninstallationEnabled(packageName, enabled, instanceType);
    } else {
      return super.setAppUninstallationEnabled(packageName, enabled, instanceType);
    }
  }

  @Override
  public boolean setUninstallationAllowed(boolean allowed, Util.InstanceType instanceType)
      throws NotSupportedException {
    if (instanceType == Util.InstanceType.PARENT) {
      // PARENT is refused here instead of being forwarded, so callers must catch
      // NotSupportedException for parent requests.
      throw new NotSupportedException();
    } else {
      return super.setUninstallationAllowed(allowed, instanceType);
    }
  }

  @Override
  public void setAppEnabled(String packageName, boolean enabled, Util.InstanceType instanceType)
      throws NotSupportedException {
    if (instanceType == Util.InstanceType.PARENT) {
      this.parentManager.setAppEnabled(packageName, enabled, instanceType);
    } else {
      super.setAppEnabled(packageName, enabled, instanceType);
    }
  }

  @Override
  public void setNotificationBlacklist(List<String> packages, Util.InstanceType instanceType)
      throws NotSupportedException {
    if (instanceType == Util.InstanceType.PARENT) {
      // As with uninstallation, a PARENT notification blacklist is rejected with
      // NotSupportedException, while other instance types reach the superclass.
      throw new NotSupportedException();
    } else {
      super.setNotificationBlacklist(packages, instanceType);
    }
  }

  @Override
  public void setMarketEnabled(boolean enabled, Util.InstanceType instanceType)
      throws NotSupportedException {
    if (instanceType == Util.InstanceType.PARENT) {
      this.parentManager.setMarketEnabled(enabled, instanceType);
    } else {
      super.setMarketEnabled(enabled, instanceType);
    }
  }

  @Override
  public boolean startApp(String packageName, String mainActivity) {
    // This method and the ones after it take no instance type, so they always act through
    // parentManager and never reach the superclass implementation.
    return this.parentManager.startApp(packageName, mainActivity);
  }

  @Override
  public void uninstallApp(AppInfo appInfo) {
    this.parentManager.uninstallApp(appInfo);
  }

  @Override
  public JSONArray getRecentAppUsage(int interval) throws NotSupportedException {
    // The interval is passed through untouched, and a NotSupportedException from the back end
    // propagates to the caller.
    return this.parentManager.getRecentAppUsage(interval);
  }

  @Override
  public List<AppUsageDuration> getAppUsageDurations(int interval, long since) throws NotSupportedException {
    return this.parentManager.getAppUsageDurations(interval, since);
  }

  @Override
  public JSONArray getTopCpuUsageApps(int interval, boolean useRecentInterval)
      throws NotSupportedException {
    return this.parentManager.getTopCpuUsageApps(interval, useRecentInterval);
  }

  @Override
  public JSONArray getTopDataUsageApps(int interval) throws NotSupportedException {
    return this.parentManager.getTopDataUsageApps(interval);
  }
}
