package screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PreferenceStore;

/**
 * Registered by BorSecureApp for ACTION_SCREEN_ON. When the screen comes on while nobody is logged
 * in and a login is required at start, the enrollment screen is brought forward again.
 */
public class ScreenOnReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_SCREEN_ON.equals(intent.getAction())) return;

        AndroidHelper helper = new AndroidHelper(context);
        if (!helper.isAgentInactive()) return;

        PreferenceStore settings = new PreferenceStore(context);
        if (!settings.isLoggedIn() && settings.isStartupLogin()) {
            AppLogger.debug("ScreenOnReceiver", "screen on while logged out, showing enrollment");
            helper.checkScreenAndEnroll();
        }
    }
}
