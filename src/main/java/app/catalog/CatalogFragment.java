/*
 * Base list screen for stored app records: refreshList reads all records, keeps one per group of
 * equal records, lets the subclass filter them, and installs a new CatalogAdapter on the list
 * view. The list is rebuilt on every resume, row clicks open app details for the record at that
 * position, and on pause each record still marked new is cleared and saved.
 */
package app.catalog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.deskcenter.mobile.R;

import app.policy.AppInfoManager;
import app.policy.AppManager;

import java.util.ArrayList;
import java.util.List;

public abstract class CatalogFragment extends Fragment {
    protected ListView listView;
    protected CatalogAdapter adapter;
    protected AppInfoManager store;
    protected List<AppInfo> items = new ArrayList<>();
    /**
     * Subclasses filter the items field, so refreshList must assign items before calling this.
     */
    protected abstract List<AppInfo> filterItems();

    /**
     * Keeps each group of equal records at its first position but with the latest-dated entry; for
     * example A dated 100, B, then an equal A dated 200 give A dated 200 followed by B. Dates must
     * parse as longs or parseLong throws.
     */
    private List<AppInfo> deduplicateByDate() {
        List<AppInfo> tempList = new ArrayList<>();
        if (items.size() >= 1) {
            tempList.add(items.get(0));

            for (int i = 1; i < items.size(); i++) {
                boolean isDuplicate = false;

                for (int j = 0; j < tempList.size(); j++) {
                    if (tempList.get(j).equals(items.get(i))) {
                        if (Long.parseLong(tempList.get(j).getDate()) < Long.parseLong(items.get(i).getDate())) {
                            tempList.set(j, items.get(i));
                        }
                        isDuplicate = true;
                    }
                }

                if (!isDuplicate) {
                    tempList.add(items.get(i));
                }
            }
        }

        return tempList;
    }

    public void refreshList() {
        // Falls back to getContext and returns when both are null, so nothing is built while
        // detached.
        Context context = getActivity();
        if (context == null) {
            context = getContext();
            if (context == null) {
                return;
            }
        }

        if (store == null) {
            store = new AppInfoManager(context);
        }
        items = store.getAll();
        if (items == null) {
            items = new ArrayList<>();
        }
        // Deduplication comes before filtering because filterItems reads the items field.
        items = deduplicateByDate();
        items = filterItems();
        try {
            adapter = new CatalogAdapter(context, R.layout.catalog_row, items);
        } catch (Exception e) {
            AppLogger.logWarning("CatalogFragment", "Unexpected error: " + e.getMessage());
            return;
        }
        listView.setItemsCanFocus(false);
        listView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.catalog_activity, container, false);
        listView = view.findViewById(R.id.catalogListView);
        View emptyView = view.findViewById(R.id.empty);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index the same list the adapter was built from, since both use items
                // as set by refreshList.
                openDetails(items.get(position));
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        // items only holds records after refreshList has created store, so store is set whenever
        // this loop body runs.
        for (AppInfo info : items) {
            if (info.isNew()) {
                info.setNew(false);
                store.saveInfo(info);
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the refresh when the fragment is not attached.
        if (isAdded()) {
            refreshList();
        }
    }

    private void openDetails(AppInfo info) {
        new AppManager(getActivity()).openAppDetails(info);
    }
}
