// Stand-in for androidx.fragment.app.FragmentTransaction (AndroidX fragment library, not served
// here). Wraps a framework android.app.FragmentTransaction. The one-letter names are the
// obfuscated names the callers use: h = commit, k = detach, l = disallowAddToBackStack.
package androidx.fragment.app;

public class FragmentTransaction {
    private final android.app.FragmentTransaction transaction;

    public FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** commit: schedules the recorded operations; returns the back stack id (or -1). */
    public int h() {
        return transaction.commit();
    }

    /** detach: takes the fragment's view down while the fragment stays in the manager. */
    public FragmentTransaction k(Fragment fragment) {
        transaction.detach(fragment);
        return this;
    }

    /** disallowAddToBackStack. */
    public FragmentTransaction l() {
        transaction.disallowAddToBackStack();
        return this;
    }
}
