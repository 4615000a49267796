/*
 * Shows install records whose install succeeded, was already done, or ended with an invalid
 * version; uninstall records and pending statuses are dropped.
 */
package app.catalog;

import com.lannomex.android.bormdm.app.management.app.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class InstalledAppsFragment extends CatalogFragment {
    @Override
    protected List<AppInfo> filterItems() {
        List<AppInfo> filteredItems = new ArrayList<>();
        for (AppInfo info : items) {
            if (info.getType() != AppInfo.TYPE_INSTALL) {
                continue;
            }

            // These are the statuses for which the adapter offers an open button while the package
            // is enabled.
            if (info.getStatus() == AppInfo.STATUS_SUCCESSFUL
                ||info.getStatus() == AppInfo.STATUS_ALREADY_DONE
                    ||info.getStatus() == AppInfo.STATUS_INVALID_VERSION) {
                filteredItems.add(info);
            }
        }
        return filteredItems;
    }
}
