// Stand-in for androidx.fragment.app.FragmentActivity (AndroidX fragment library, not served here).
// A plain android.app.Activity whose support fragment manager hands on to the framework one.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    private FragmentManager supportFragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (supportFragmentManager == null) {
            supportFragmentManager = new FragmentManager(getFragmentManager());
        }
        return supportFragmentManager;
    }
}
