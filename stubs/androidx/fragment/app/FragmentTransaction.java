// Stand-in for androidx.fragment.app.FragmentTransaction (AndroidX fragment library, not served
// here). Wraps a framework android.app.FragmentTransaction.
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

    /** Schedules the recorded operations; returns the back stack id (or -1). */
    public int commit() {
        return transaction.commit();
    }

    /** detach: takes the fragment's view down while the fragment stays in the manager. */
    public FragmentTransaction detach(Fragment fragment) {
        transaction.detach(fragment);
        return this;
    }

    public FragmentTransaction disallowAddToBackStack() {
        transaction.disallowAddToBackStack();
        return this;
    }
}
