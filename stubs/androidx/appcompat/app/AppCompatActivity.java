// Stand-in for androidx.appcompat.app.AppCompatActivity (AndroidX appcompat, not served here).
// A FragmentActivity (so an android.app.Activity) whose support action bar wraps the framework
// action bar that the window's theme provides.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
    private ActionBar supportActionBar;

    /** The window's action bar, or null when the theme has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar frameworkBar = getActionBar();
        if (frameworkBar == null) {
            return null;
        }
        if (supportActionBar == null || supportActionBar.bar != frameworkBar) {
            supportActionBar = new ActionBar(this, frameworkBar);
        }
        return supportActionBar;
    }
}
