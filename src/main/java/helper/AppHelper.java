package helper;

import android.content.Context;

/**
 * Context holder for app-related helpers of AppManagerHelper; it keeps the application context so
 * that the helper never holds an activity.
 */
public class AppHelper {

    private final Context context;

    public AppHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return context;
    }
}
