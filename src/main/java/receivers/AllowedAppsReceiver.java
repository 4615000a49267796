package receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

import app.policy.AppManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Waits for the Knox kiosk result; once kiosk mode is on, puts a home shortcut on the kiosk screen
 * for each allowed app that has none yet.
 */
public class AllowedAppsReceiver extends BroadcastReceiver {

    private static final String TAG = "AllowedAppsReceiver";
    private final List<String> allowedApps = new ArrayList<>();

    public AllowedAppsReceiver(List<String> apps) {
        setAllowedApps(apps);
    }

    public synchronized void setAllowedApps(List<String> apps) {
        allowedApps.clear();
        if (apps != null) {
            allowedApps.addAll(apps);
        }
    }

    public synchronized List<String> getAllowedApps() {
        return new ArrayList<>(allowedApps);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.samsung.android.knox.intent.action.ENABLE_KIOSK_MODE_RESULT".equals(intent.getAction())) {
            return;
        }
        int status = intent.getIntExtra("com.samsung.android.knox.intent.extra.KIOSK_RESULT", 100);
        if (status != 0) {
            AppLogger.warn(TAG, "kiosk mode was not enabled: " + status);
            return;
        }
        AppManager appManager = DeviceManagerFactory.getInstance().createAppManagerForDevice(context);
        List<ComponentName> shortcuts = new ArrayList<>();
        try {
            List<ComponentName> current = appManager.getShortcuts();
            if (current != null) {
                shortcuts.addAll(current);
            }
        } catch (NotSupportedException e) {
            AppLogger.info(TAG, "home shortcuts cannot be read");
        }
        for (String packageName : getAllowedApps()) {
            if (packageName.equals(context.getPackageName()) || hasShortcut(shortcuts, packageName)) {
                continue;
            }
            appManager.addShortcut(packageName);
        }
    }

    private static boolean hasShortcut(List<ComponentName> shortcuts, String packageName) {
        for (ComponentName name : shortcuts) {
            if (name != null && packageName.equals(name.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
