package app.customtheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.activities.AppBlockActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import enrollment.EnrollmentCallback;

@RunWith(RobolectricTestRunner.class)
public class CustomThemeHelperTest {

    static final String THEME = "{\"toolbar\":{\"primaryColor\":\"#112233\",\"secondaryColor\":\"#FFEE00\"},"
            + "\"system\":{\"statusBar\":{\"color\":\"#445566\"},\"navigationBar\":{\"color\":\"#778899\"}},"
            + "\"background\":{\"type\":\"color\",\"value\":\"#ABCDEF\"}}";

    @Test
    public void serverThemeColoursTheScreens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The enrollment answer carries the theme in its settings.
        JSONObject data = new JSONObject().put("config", new JSONObject().put("theme", new JSONObject(THEME)));
        new EnrollmentCallback(context, (ok, title, message) -> { }).success(new RestResult("success", data, null, null), null);

        Intent intent = new Intent(context, AppBlockActivity.class).putExtra("application", "Game");
        ActivityController<AppBlockActivity> controller = Robolectric.buildActivity(AppBlockActivity.class, intent).setup();
        Activity screen = controller.get();
        assertFalse("themed once, not recreated", screen.isFinishing());
        assertEquals(Color.parseColor("#445566"), screen.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#778899"), screen.getWindow().getNavigationBarColor());
        assertEquals(Color.parseColor("#ABCDEF"), ((ColorDrawable) screen.getWindow().getDecorView().getBackground()).getColor());
        CharSequence title = screen.getActionBar().getTitle();
        assertTrue(title instanceof Spanned);
        ForegroundColorSpan[] spans = ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class);
        assertEquals(Color.parseColor("#FFEE00"), spans[0].getForegroundColor());

        // A changed theme recreates the open screen when it shows again; no theme leaves it as is.
        controller.pause();
        CustomThemeHelper.saveTheme(context, new JSONObject(THEME.replace("#445566", "#000000")));
        controller.resume();
        assertTrue(screen.isFinishing());
    }
}
