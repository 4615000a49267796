// Stand-in for androidx.fragment.app.Fragment (AndroidX fragment library, not served here).
// It is the framework android.app.Fragment, so fragments made from it are added, attached and
// shown by the activity's own FragmentManager through the FragmentTransaction stand-in.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
    public Fragment() {
    }
}
