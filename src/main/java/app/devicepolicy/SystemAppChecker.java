package app.devicepolicy;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Tells system apps apart from apps the user or the server installed.
 */
public class SystemAppChecker {
    private final Context context;

    public SystemAppChecker(Context context) {
        this.context = context;
    }

    /** A preinstalled app (updated or not) that is not this agent. */
    public boolean isSystemApp(ApplicationInfo info) {
        return info != null && !context.getPackageName().equals(info.packageName)
                && (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    /** Apps that must not be enabled again: those without code (overlays, resources). */
    public static boolean shouldSkipEnabling(ApplicationInfo info) {
        return info == null || (info.flags & ApplicationInfo.FLAG_HAS_CODE) == 0;
    }
}
