package app.customtheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.activities.EnrollmentActivityTest;
import com.lannomex.android.bormdm.app.activities.AppBlockActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import enrollment.EnrollmentCallback;
import server.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class CustomThemeHelperTest {

    static final String THEME = "{\"toolbar\":{\"primaryColor\":\"#112233\",\"secondaryColor\":\"#FFEE00\"},"
            + "\"system\":{\"statusBar\":{\"color\":\"#445566\"},\"navigationBar\":{\"color\":\"#778899\"}},"
            + "\"background\":{\"type\":\"color\",\"value\":\"#ABCDEF\"}}";

    @Before
    public void newProcess() throws Exception {
        // The helper keeps the settings store of the process's first context: each test is a new process.
        Field store = CustomThemeHelper.class.getDeclaredField("themeStore");
        store.setAccessible(true);
        store.set(null, null);
    }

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

    @Test
    public void themeLogoIsFetchedFromTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ManagementServer server = new ManagementServer().file("/themes/logo.png", png.toByteArray());
        PrefManager prefs = new PrefManager(context);
        prefs.setServerUrl(server.start());
        CustomThemeHelper.saveTheme(context, new JSONObject(THEME)
                .put("icon", new JSONObject().put("path", "themes/logo.png").put("signature", "s1")));
        EnrollmentActivityTest.await(() -> prefs.getCustomThemeLogoPath() != null);
        assertTrue(new File(prefs.getCustomThemeLogoPath()).length() > 0);
        assertEquals("/themes/logo.png", server.received().get(0).path.replaceAll("\\?.*", ""));
        server.stop();
    }
}
