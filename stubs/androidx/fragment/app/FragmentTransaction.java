// Stand-in for androidx.fragment.app.FragmentTransaction (AndroidX fragment library, not served
// here). Wraps a framework android.app.FragmentTransaction. The one-letter names are the
// obfuscated names the callers use: h = commit, l = disallowAddToBackStack; add, attach and
// detach keep their own names.
package androidx.fragment.app;

public class FragmentTransaction {
    private final android.app.FragmentTransaction transaction;

    public FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** add: puts the fragment into the container view under tag. */
    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        transaction.add(containerViewId, fragment, tag);
        return this;
    }

    /** attach: brings a detached fragment's view back. */
    public FragmentTransaction attach(Fragment fragment) {
        transaction.attach(fragment);
        return this;
    }

    /** commit: schedules the recorded operations; returns the back stack id (or -1). */
    public int h() {
        return transaction.commit();
    }

    /** detach: takes the fragment's view down while the fragment stays in the manager. */
    public FragmentTransaction detach(Fragment fragment) {
        transaction.detach(fragment);
        return this;
    }

    /** disallowAddToBackStack. */
    public FragmentTransaction l() {
        transaction.disallowAddToBackStack();
        return this;
    }
}
