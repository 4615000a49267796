package app.catalog;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import com.lannomex.android.bormdm.app.management.app.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.policy.AppInfoManager;

@RunWith(RobolectricTestRunner.class)
public class CatalogFragmentTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static AppInfo app(String pkg, int status, int type, long date) {
        AppInfo info = new AppInfo(pkg, "", status, type, "m-" + pkg, Long.toString(date), true, null, null, false, false);
        info.setAppName("Name " + pkg);
        return info;
    }

    private static ListView show(CatalogFragment fragment) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.listView;
    }

    /** Job 6: each catalogue screen shows the stored items of its kind; a repeated item shows once, its latest state. */
    @Test
    public void screensShowTheirItems() {
        AppInfoManager store = new AppInfoManager(ctx);
        store.add(app("com.inst", 3, 0, 100));     // pending install ...
        store.add(app("com.inst", 0, 0, 200));     // ... then installed
        store.add(app("com.wait", 1, 0, 100));     // pending install
        store.add(app("com.gone", 2, 1, 100));     // uninstalled
        store.add(app("com.later", 1, 1, 100));    // pending uninstall

        assertItems(show(new InstalledAppsFragment()), "com.inst");
        assertItems(show(new PendingAppsFragment()), "com.wait");
        assertItems(show(new ProfilesFragment()), "com.gone");
        assertItems(show(new PendingProfilesFragment()), "com.later");
    }

    @Test
    public void aRepeatedItemWithAnOlderDateShowsOnce() {
        AppInfoManager store = new AppInfoManager(ctx);
        store.add(app("com.inst", 0, 0, 200));
        store.add(app("com.inst", 0, 0, 100));

        assertItems(show(new InstalledAppsFragment()), "com.inst");
    }

    private static String texts(android.view.View view) {
        if (view instanceof android.widget.TextView) return ((android.widget.TextView) view).getText() + "|";
        StringBuilder out = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static void assertItems(ListView list, String... packages) {
        assertEquals(packages.length, list.getAdapter().getCount());
        for (int i = 0; i < packages.length; i++) {
            assertEquals(packages[i], ((AppInfo) list.getAdapter().getItem(i)).getPackageName());
            assertTrue(texts(list.getAdapter().getView(i, null, list)).contains("Name " + packages[i]));
        }
    }
}
