package app.colorres;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.lannomex.android.bormdm.app.PrefManager;

/**
 * Records policy state that is set from places without a Context, in the agent's settings.
 */
public final class PolicyStore {
    private PolicyStore() {
    }

    /** Records that every system app was enabled again (or, with false, that this is undone). */
    public static void setSystemAppsEnabled(boolean enabled) {
        Context context = currentApplication();
        if (context == null) {
            Log.w("PolicyStore", "setSystemAppsEnabled: no application yet");
            return;
        }
        new PrefManager(context).setSystemAppsEnabled(enabled);
    }

    // The running Application, found through the platform's ActivityThread.
    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return app instanceof Application ? (Application) app : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
