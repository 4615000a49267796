package com.lannomex.android.bormdm.app.activities;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.deskcenter.mobile.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    /** Each row's title and its mark (the drawable it shows). */
    private static Map<String, Integer> marks(PermissionsActivity activity) {
        ListView list = activity.findViewById(R.id.permissionsListView);
        ListAdapter adapter = list.getAdapter();
        Map<String, Integer> marks = new HashMap<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            android.view.View row = adapter.getView(i, null, list);
            ImageView status = row.findViewById(R.id.permissionEnabledImageView);
            int mark = status.getDrawable() == null ? 0 : Shadows.shadowOf(status.getDrawable()).getCreatedFromResId();
            marks.put(((android.widget.TextView) row.findViewById(R.id.permissionName)).getText().toString(), mark);
        }
        return marks;
    }

    @Test
    public void listsWhatIsNotGranted() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        Map<String, Integer> marks = marks(activity);
        assertEquals(R.drawable.tick_symbol, (int) marks.get(activity.getString(R.string.permission_location)));
        assertEquals(R.drawable.x_symbol, (int) marks.get(activity.getString(R.string.permission_storage)));
        assertEquals(R.drawable.x_symbol, (int) marks.get(activity.getString(R.string.permission_phone)));

        // Granted while the screen was left: the mark follows when it shows again.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(R.drawable.tick_symbol, (int) marks(activity).get(activity.getString(R.string.permission_phone)));
    }
}
