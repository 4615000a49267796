package broadcast;

import android.content.Context;
import android.content.Intent;

/**
 * Sends the status broadcasts of file uploads. They stay inside the app: the intent is limited to
 * the app's own package.
 */
public class IntentBroadcaster {
    private final Context context;

    public IntentBroadcaster(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void sendBroadcast(Intent intent) {
        if (intent.getPackage() == null && intent.getComponent() == null) {
            intent.setPackage(context.getPackageName());
        }
        context.sendBroadcast(intent);
    }
}
