package com.lannomex.android.bormdm.app.activities;

import static org.junit.Assert.assertEquals;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.deskcenter.mobile.R;
import com.lannomex.android.bormdm.app.management.app.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.catalog.CatalogFragment;
import app.policy.AppInfoManager;

/** The dashboard opens the policies and the app catalogue; the catalogue's tabs show its fragments. */
@RunWith(RobolectricTestRunner.class)
public class CatalogActivityTest {

    @Test
    public void dashboardOpensPoliciesAndCatalogueTabs() {
        BasicDashboardActivityTest.enrolled("http://127.0.0.1:9");
        AppInfoManager store = new AppInfoManager(RuntimeEnvironment.getApplication());
        store.add(new AppInfo("com.inst", "", 2, 0, "m1", "100", true, null, null, false, false));
        store.add(new AppInfo("com.wait", "", 3, 0, "m2", "100", true, null, null, false, false));
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        dashboard.findViewById(R.id.dashboardPoliciesButton).performClick();
        assertEquals(PolicyActivity.class.getName(), Shadows.shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        dashboard.findViewById(R.id.dashboardCatalogButton).performClick();
        Intent next = Shadows.shadowOf(dashboard).getNextStartedActivity();
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class, next).setup().get();
        ActionBar bar = catalog.getActionBar();
        assertEquals(4, bar.getTabCount());
        assertEquals("com.inst", shownPackage(catalog, "installed"));
        bar.selectTab(bar.getTabAt(1));
        assertEquals("com.wait", shownPackage(catalog, "pending"));
    }

    private static String shownPackage(Activity catalog, String tag) {
        catalog.getFragmentManager().executePendingTransactions();
        CatalogFragment tab = (CatalogFragment) catalog.getFragmentManager().findFragmentByTag(tag);
        ListView list = tab.getView().findViewById(R.id.catalogListView);
        assertEquals(1, list.getAdapter().getCount());
        return ((AppInfo) list.getAdapter().getItem(0)).getPackageName();
    }
}
