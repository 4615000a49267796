/*
 * Shows only uninstall records whose uninstall was unsuccessful, the rows where the adapter offers
 * an uninstall button.
 */
package app.catalog;

import com.lannomex.android.bormdm.app.management.app.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class PendingProfilesFragment extends CatalogFragment {
    @Override
    protected List<AppInfo> filterItems() {
        List<AppInfo> filteredItems = new ArrayList<>();
        for (AppInfo info : items) {
            // Install records are skipped whatever their status.
            if (info.getType() != AppInfo.TYPE_UNINSTALL) {
                continue;
            }

            if (info.getStatus() == AppInfo.STATUS_UNSUCCESSFUL) {
                filteredItems.add(info);
            }
        }
        return filteredItems;
    }
}
