package appstate;

import android.app.ActivityManager;
import android.content.Context;

/**
 * The agent's own process state as ActivityManager sees it: whether the user has the agent in
 * front, which decides if the periodic checks may show screens or must use notifications.
 */
public class AppStateHelper {
    private final Context context;

    public AppStateHelper(Context context) {
        this.context = context;
    }

    /** The importance of the agent's process (ActivityManager.RunningAppProcessInfo.IMPORTANCE_*). */
    public int getImportance() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance;
    }

    public boolean isInForeground() {
        return getImportance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public boolean isLowOnMemory() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        if (am == null) {
            return false;
        }
        am.getMemoryInfo(memoryInfo);
        return memoryInfo.lowMemory;
    }
}
