// Stand-in for androidx.core.app.ActivityCompat (AndroidX core, not served here).
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    /** Asks the user for the permissions; the answer comes to onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /** Finishes this activity and those below it in the task with its affinity. */
    public static void finishAffinity(Activity activity) {
        activity.finishAffinity();
    }
}
