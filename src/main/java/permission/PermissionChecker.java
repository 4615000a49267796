/*
 * Checks a permission for a process and, when the permission maps to an app op, also notes that op
 * for the package. Returns 0 when granted, -1 when the permission is denied or the uid has no
 * package, and -2 when the app op is not allowed.
 */
package permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.AppOpsManagerCompat;

public final class PermissionChecker {

    public static int checkAppPermission(Context context, String permission, int pid, int uid, String packageName) {
        if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
            return -1;
        } else {
            String op = AppOpsManagerCompat.permissionToOp(permission);
            if (op == null) {
                return 0;
            } else {
                // Without a package name, the first package registered to the uid is used.
                if (packageName == null) {
                    String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
                    if (packageNames == null || packageNames.length <= 0) {
                        return -1;
                    }

                    packageName = packageNames[0];
                }

                return AppOpsManagerCompat.noteProxyOpNoThrow(context, op, packageName) != 0 ? -2 : 0;
            }
        }
    }

    /**
     * Checks the calling app's own pid, uid and package.
     */
    public static int check(Context context, String permission) {
        return checkAppPermission(context, permission, android.os.Process.myPid(), android.os.Process.myUid(), context.getPackageName());
    }
}
