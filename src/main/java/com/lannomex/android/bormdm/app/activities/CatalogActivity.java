package com.lannomex.android.bormdm.app.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.catalog.InstalledAppsFragment;
import app.catalog.PendingAppsFragment;
import app.catalog.PendingProfilesFragment;
import app.catalog.ProfilesFragment;
import app.tabs.CompatTab;
import app.tabs.CompatTabHost;
import app.tabs.CompatTabListener;
import app.tabs.TabbedActivity;

import com.deskcenter.mobile.R;

/**
 * The app catalogue: one tab per catalogue fragment (installed apps, pending apps, profiles,
 * pending profiles). A tab's fragment is made the first time it is selected and detached while
 * another tab is selected.
 */
public class CatalogActivity extends TabbedActivity {

    private static final String[] TAGS = {"installed", "pending", "profiles", "pending_profiles"};
    private static final int[] TITLES = {R.string.catalog_installed_apps, R.string.catalog_pending_apps,
            R.string.catalog_profiles, R.string.catalog_pending_profiles};

    private final CompatTabListener tabListener = new CompatTabListener() {
        @Override
        public void onTabSelected(CompatTab tab, FragmentTransaction transaction) {
            Fragment fragment = tab.getFragment();
            if (fragment == null) {
                fragment = newFragment(tab.getTag());
                tab.setFragment(fragment);
                transaction.add(android.R.id.content, fragment, tab.getTag());
            } else {
                transaction.attach(fragment);
            }
        }

        @Override
        public void onTabUnselected(CompatTab tab, FragmentTransaction transaction) {
            if (tab.getFragment() != null) {
                transaction.detach(tab.getFragment());
            }
        }

        @Override
        public void onTabReselected(CompatTab tab, FragmentTransaction transaction) {
        }
    };

    private static Fragment newFragment(String tag) {
        switch (tag) {
            case "pending":
                return new PendingAppsFragment();
            case "profiles":
                return new ProfilesFragment();
            case "pending_profiles":
                return new PendingProfilesFragment();
            default:
                return new InstalledAppsFragment();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        CompatTabHost tabHost = getTabManager();
        for (int i = 0; i < TAGS.length; i++) {
            tabHost.addTab(tabHost.newTab(TAGS[i]).setText(TITLES[i]).setListener(tabListener));
        }
    }
}
