// Stand-in for androidx.multidex.MultiDex (AndroidX multidex, not served here).
// On API 21 and later the runtime loads every dex file of the app itself, so, as the real
// library does there, install has nothing to extract or patch.
package androidx.multidex;

import android.content.Context;
import android.util.Log;

public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
        Log.i("MultiDex", "VM has multidex support, MultiDex support library is disabled.");
    }
}
