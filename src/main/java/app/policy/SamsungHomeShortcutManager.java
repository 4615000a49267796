/*
 * Reads the Home screen shortcuts through the inherited Knox applicationPolicy.
 */
package app.policy;

import android.content.ComponentName;
import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;

import java.util.List;

public class SamsungHomeShortcutManager extends SamsungAppManager2 {

  public SamsungHomeShortcutManager(Context context) {
    super(context);
  }

  @Override
  public List<ComponentName> getHomeShortcuts() {
    try {
      List<ComponentName> componentNames =
          applicationPolicy.getHomeShortcuts(null, true);


      return componentNames;
    } catch (SecurityException e) {
      // Returns null instead of a list when the policy throws SecurityException, so callers must
      // check for null.
      AppLogger.warn("SamsungAppManagerMdm5", "SecurityException in getHomeShortcuts: " + e);
      return null;
    }
  }

}
