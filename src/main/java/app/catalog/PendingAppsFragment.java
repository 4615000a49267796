/*
 * Shows install records still needing action: failed installs, those awaiting download, and those
 * downloading; all other records, including uninstall ones, are dropped.
 */
package app.catalog;

import com.lannomex.android.bormdm.app.management.app.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class PendingAppsFragment extends CatalogFragment {
    @Override
    protected List<AppInfo> filterItems() {
        List<AppInfo> filteredItems = new ArrayList<>();
        for (AppInfo info : items) {
            if (info.getType() != AppInfo.TYPE_INSTALL) {
                continue;
            }

            // These are the statuses where the adapter offers install, download, or no button.
            if (info.getStatus() == AppInfo.STATUS_UNSUCCESSFUL
                ||info.getStatus() == AppInfo.STATUS_NEED_DOWNLOAD
                    ||info.getStatus() == AppInfo.STATUS_DOWNLOADING) {
                filteredItems.add(info);
            }
        }
        return filteredItems;
    }
}
