package screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;

import enrollment.ActivityNavigator;

/**
 * Registered by BorSecureApp for ACTION_USER_PRESENT (the user unlocked the screen). A device the
 * server locked out gets its lockout screen back; a device that must log in at start gets the
 * enrollment screen.
 */
public class UserPresentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_USER_PRESENT.equals(intent.getAction())) return;

        AndroidHelper helper = new AndroidHelper(context);
        if (!helper.isAgentInactive()) return;

        PrefManager prefs = new PrefManager(context);
        if (prefs.isLoggedIn() && prefs.isLockedOutDevice()) {
            AppLogger.debug("UserPresentReceiver", "user present on a locked-out device");
            new ActivityNavigator(context, prefs).openLockedOutDevice();
        } else if (!prefs.isLoggedIn() && prefs.isStartupLogin()) {
            helper.forceEnrollmentActivity();
        }
    }
}
