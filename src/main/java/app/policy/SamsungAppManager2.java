/*
 * Overrides several SamsungAppManager operations to call the inherited Knox applicationPolicy
 * directly: the force-stop blacklist, per-package clear-data and force-stop blocking, and Home
 * screen shortcuts. Shortcut operations keep the superclass behaviour below Android O and use
 * applicationPolicy from O onward. The setters and shortcut operations turn a SecurityException
 * into a log entry, and the setters then return false.
 */
package app.policy;

import android.content.Context;
import android.os.Build;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

import java.util.ArrayList;
import java.util.List;

public class SamsungAppManager2 extends SamsungAppManager {

  public SamsungAppManager2(Context context) {
    super(context);
  }

  @Override
  public List<String> getForceStopBlackList() throws NotSupportedException {
    List<String> returnList = applicationPolicy.getPackagesFromForceStopBlackList();
    return returnList;
  }

  @Override
  public void removeHomeShortcutAndApp(String packageName) {

    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        super.removeHomeShortcutAndApp(packageName);
      } else {
        // From O onward the Home shortcut is first deleted through applicationPolicy, and the
        // superclass removal still runs afterwards. The policy result only selects the log
        // message.
        boolean result = applicationPolicy.deleteHomeShortcut(packageName, null);
        super.removeHomeShortcutAndApp(packageName);
        if (result) {
          AppLogger.debug("SamsungAppManagerMdm3",
              "deleteHomeShortcut has succeeded for " + packageName);
        } else {
          AppLogger.debug("SamsungAppManagerMdm3", "deleteHomeShortcut has failed for " + packageName);
        }
      }
    } catch (SecurityException e) {
      AppLogger.warn("SamsungAppManagerMdm3", "SecurityException: " + e);
    }
  }

  @Override
  public boolean setClearDataBlocked(String packageName, boolean enabled) {
    // The single package is wrapped in a list for the policy calls. enabled true removes the
    // package from the clear-data blacklist and false adds it, so true lifts the block.
    List<String> list = new ArrayList<>();
    list.add(packageName);
    try {
      if (enabled) {
        return applicationPolicy.removePackagesFromClearDataBlackList(list);
      } else {
        return applicationPolicy.addPackagesToClearDataBlackList(list);
      }
    } catch (SecurityException se) {
      AppLogger.warn("SamsungAppManagerMdm3", "SecurityException: " + se.getMessage());
      return false;
    }
  }

  @Override
  public boolean setForceStopBlocked(String packageName, boolean enabled) {
    List<String> list = new ArrayList<>();
    list.add(packageName);
    try {
      // Same inversion as setClearDataBlocked: enabled true removes the package from the
      // force-stop blacklist, and false adds it.
      if (enabled) {
        return applicationPolicy.removePackagesFromForceStopBlackList(list);
      } else {
        return applicationPolicy.addPackagesToForceStopBlackList(list);
      }
    } catch (SecurityException se) {
      AppLogger.warn("SamsungAppManagerMdm3", "SecurityException: " + se.getMessage());
      return false;
    }
  }

  /**
   * Add a shortcut for the given application to the Home screen.
   *
   * @param packageName Application package name
   */
  @Override
  public void addAppShortcut(String packageName) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        super.addAppShortcut(packageName);
      } else {
        // From O onward only the policy call runs, with no superclass fallback. A false result is
        // only logged, and nothing is reported to the caller.
        boolean result = applicationPolicy.addHomeShortcut(packageName, null);
        if (result) {
          AppLogger.debug("SamsungAppManagerMdm3", "addHomeShortcut has succeeded for " + packageName);
        } else {
          AppLogger.debug("SamsungAppManagerMdm3", "addHomeShortcut has failed for " + packageName);
        }
      }
    } catch (SecurityException e) {
      AppLogger.warn("SamsungAppManagerMdm3", "SecurityException: " + e);
    }
  }
}
