/*
 * Brings the Knox battery optimization whitelist in line with a requested package list. It
 * compares the request with the current contents and applies only the differences.
 */
package app.policy;

import android.content.Context;

import com.samsung.android.knox.AppIdentity;

import java.util.ArrayList;
import java.util.List;

public class SamsungBatteryWhitelistManager extends SamsungPermissionManager {

  public SamsungBatteryWhitelistManager(Context context) {
    super(context);
  }

  private void addToBatteryWhitelist(List<String> list) {
    for (String packageName : list) {
      // Each package is wrapped in an AppIdentity that carries only its package name.
      AppIdentity id = new AppIdentity();
      id.setPackageName(packageName);
      this.applicationPolicy.addPackageToBatteryOptimizationWhiteList(id);
    }
  }

  /**
   * removed is old minus new and added is new minus old, so packages in both lists are left alone.
   * For example, old [a, b] and new [b, c] removes a and adds c. Removals run before additions,
   * and an empty new list clears every current entry.
   */
  private void updateBatteryWhitelist(List<String> oldList, List<String> newList) {

    List<String> removed = new ArrayList<>();
    removed.addAll(oldList);
    List<String> added = new ArrayList<>();
    added.addAll(newList);

    removed.removeAll(newList);
    added.removeAll(oldList);

    removeFromBatteryWhitelist(removed);
    addToBatteryWhitelist(added);
  }

  private void removeFromBatteryWhitelist(List<String> list) {
    for (String packageName : list) {
      AppIdentity id = new AppIdentity();
      id.setPackageName(packageName);
      this.applicationPolicy.removePackageFromBatteryOptimizationWhiteList(id);
    }
  }

  @Override
  public void setBatteryWhitelist(List<String> packages) {
    List<String> currentWhitelist = this.applicationPolicy.getPackagesFromBatteryOptimizationWhiteList();
    updateBatteryWhitelist(currentWhitelist, packages);
  }
}
