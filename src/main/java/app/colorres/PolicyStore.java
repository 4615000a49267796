package app.colorres;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * Records policy state that is set from places without a Context; it is kept in the
 * application's shared preferences.
 */
public final class PolicyStore {
    private static final String PREFS = "PolicyStore";
    private static final String KEY_SYSTEM_APPS_ENABLED = "system_apps_enabled";

    private PolicyStore() {
    }

    /** Records that every system app was enabled again (or, with false, that this is undone). */
    public static void setSystemAppsEnabled(boolean enabled) {
        Context context = currentApplication();
        if (context == null) {
            Log.w("PolicyStore", "setSystemAppsEnabled: no application yet");
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_SYSTEM_APPS_ENABLED, enabled).apply();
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
