// Stand-in for androidx.fragment.app.FragmentManager (AndroidX fragment library, not served here).
// Wraps the activity's framework android.app.FragmentManager. The one-letter names are the
// obfuscated names the callers use: h0 = findFragmentByTag, m = beginTransaction.
package androidx.fragment.app;

public class FragmentManager {
    private final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    /** findFragmentByTag: the fragment added under tag, or null. */
    public Fragment h0(String tag) {
        android.app.Fragment fragment = manager.findFragmentByTag(tag);
        return fragment instanceof Fragment ? (Fragment) fragment : null;
    }

    /** beginTransaction. */
    public FragmentTransaction m() {
        return new FragmentTransaction(manager.beginTransaction());
    }
}
