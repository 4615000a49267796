/*
 * Shows uninstall records that were removed or already absent; failed uninstalls are left to
 * PendingProfilesFragment and install records are dropped.
 */
package app.catalog;

import com.lannomex.android.bormdm.app.management.app.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class ProfilesFragment extends CatalogFragment {
    @Override
    protected List<AppInfo> filterItems() {
        List<AppInfo> filteredItems = new ArrayList<>();
        for (AppInfo info : items) {
            if (info.getType() != AppInfo.TYPE_UNINSTALL) {
                continue;
            }

            if (info.getStatus() == AppInfo.STATUS_SUCCESSFUL
                    ||info.getStatus() == AppInfo.STATUS_ALREADY_DONE) {
                filteredItems.add(info);
            }
        }
        return filteredItems;
    }
}
