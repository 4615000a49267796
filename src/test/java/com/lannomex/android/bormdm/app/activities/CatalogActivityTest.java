package com.lannomex.android.bormdm.app.activities;

import static org.junit.Assert.assertEquals;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.deskcenter.mobile.R;
import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.lannomex.android.bormdm.app.policy.Policy;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.catalog.CatalogFragment;
import app.policy.AppInfoManager;
import app.policy.ui.KioskRow;
import app.policy2.PolicyManager;
import app.policy2.PolicyManagerTest;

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

    /** A policy's violation, tapped on its details, lists its causes, actions and notices with their texts. */
    @Test
    public void policyViolationShowsItsRows() throws Exception {
        JSONObject violation = new JSONObject().put("_id", "v9").put("name", "Old Android")
                .put("causes", new JSONObject().put("sim", true).put("osVersion", new JSONObject().put("value", true)
                        .put("data", new JSONObject().put("osVersionMin", "10"))))
                .put("actions", new JSONObject().put("lockTheDevice", true))
                .put("serverIsNotifiedBy", new JSONObject().put("post", true));
        JSONArray restrictions = new JSONArray().put(new JSONObject().put("feature", "violations")
                .put("arrayValue", new JSONArray().put(violation.toString())));
        PolicyManager pm = new PolicyManager(RuntimeEnvironment.getApplication());
        pm.clearPolicies();
        pm.addPolicy(new Policy(PolicyManagerTest.policy("p9", restrictions.toString()), "profile", 1));
        Activity details = Robolectric.buildActivity(PolicyDetailsActivity.class,
                new Intent().putExtra(PolicyDetailsActivity.EXTRA_POLICY_ID, "p9")).setup().get();
        ListView list = details.findViewById(android.R.id.list);

        tap(list, 1); // the violations feature
        tap(list, 0); // its violation
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.getAdapter().getView(i, null, list);
            KioskRow row = (KioskRow) list.getAdapter().getItem(i);
            shown.append(row.getTitle()).append(row.getValue() instanceof String && !row.isHeader() ? " = " + row.getValue() : "").append('|');
        }
        assertEquals("Causes|SIM card changed|OS version out of range = Minimum OS version: 10|Actions|Lock the device|"
                + "Server notify|Report to the server|", shown.toString());
    }

    private static void tap(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
    }

    private static String shownPackage(Activity catalog, String tag) {
        catalog.getFragmentManager().executePendingTransactions();
        CatalogFragment tab = (CatalogFragment) catalog.getFragmentManager().findFragmentByTag(tag);
        ListView list = tab.getView().findViewById(R.id.catalogListView);
        assertEquals(1, list.getAdapter().getCount());
        return ((AppInfo) list.getAdapter().getItem(0)).getPackageName();
    }
}
