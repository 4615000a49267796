package com.lannomex.android.bormdm.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.deskcenter.mobile.R;

import com.squareup.timessquare.CalendarCellView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import network.usage.NetworkUsageDatabase;
import network.usage.UsageSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CalendarPickerViewActivityTest {

    private static void selectableDays(View view, List<CalendarCellView> found) {
        if (view instanceof CalendarCellView && ((CalendarCellView) view).isSelectable()) {
            found.add((CalendarCellView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                selectableDays(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void picksARange() {
        Activity activity = Robolectric.buildActivity(CalendarPickerViewActivity.class).setup().get();
        List<CalendarCellView> days = new ArrayList<>();
        selectableDays(activity.getWindow().getDecorView(), days);
        assertTrue("no usage saved: yesterday and today can be picked", days.size() >= 2);

        days.get(0).performClick();
        assertFalse("one day is no range", activity.isFinishing());
        days.get(1).performClick();
        assertTrue(activity.isFinishing());
        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        List<Date> range = (List<Date>) shadow.getResultIntent().getSerializableExtra("selectedDate");
        assertEquals(2, range.size());
        assertTrue(range.get(0).before(range.get(1)));
    }

    /** The dashboard's data usage button: the picked days, the last one whole, and no other. */
    @Test
    public void dashboardShowsTheDataUsedInThePickedRange() {
        BasicDashboardActivityTest.enrolled("http://127.0.0.1:9");
        long now = System.currentTimeMillis();
        NetworkUsageDatabase usage = new NetworkUsageDatabase(RuntimeEnvironment.getApplication());
        usage.saveSnapshot("anna", new UsageSnapshot(now - 3 * 86400000L, 9 << 20, 9 << 20, 9 << 20, 9 << 20));
        usage.saveSnapshot("anna", new UsageSnapshot(now, 1 << 20, 1 << 20, 3 << 20, 0));
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.dashboardDataUsageButton).performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(dashboard).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(CalendarPickerViewActivity.class, pick.intent).setup().get();
        List<CalendarCellView> days = new ArrayList<>();
        selectableDays(picker.getWindow().getDecorView(), days);
        days.get(0).performClick();
        days.get(days.size() - 1).performClick();

        Shadows.shadowOf(dashboard).receiveResult(pick.intent, Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());
        String shown = ((TextView) dashboard.findViewById(R.id.dashboardDataUsageTextView)).getText().toString();
        assertTrue(shown, shown.contains("Mobile data: 2.0 MB") && shown.contains("Wi-Fi: 3.0 MB"));
    }
}
