// Stand-in for the obfuscated androidx.core.app class "h" (ActivityCompat, AndroidX core, not
// served here): o(Activity) = finishAffinity.
package androidx.core.app;

import android.app.Activity;

public class h_2 {
    /** finishAffinity: finishes this activity and those below it in the task with its affinity. */
    public static void o(Activity activity) {
        activity.finishAffinity();
    }
}
