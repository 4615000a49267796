// Stand-in for androidx.core.app.AppOpsManagerCompat (AndroidX core, not served here); hands on
// to the platform AppOpsManager.
package androidx.core.app;

import android.app.AppOpsManager;
import android.content.Context;

public final class AppOpsManagerCompat {
    private AppOpsManagerCompat() {
    }

    /** The app op guarding the permission, or null when there is none. */
    public static String permissionToOp(String permission) {
        return AppOpsManager.permissionToOp(permission);
    }

    /** MODE_ALLOWED (0) when the op is allowed for the package, another mode otherwise. */
    public static int noteProxyOpNoThrow(Context context, String op, String proxiedPackageName) {
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        return appOps.noteProxyOpNoThrow(op, proxiedPackageName);
    }
}
