/*
 * Starts the app's kiosk, locked-out-device and single-app screens from any context, and switches
 * the KioskActivity component on or off in the package manager. Each launcher builds an explicit
 * intent, sets the same two task flags and adds its extras. The component toggles must be ordered
 * with the launchers, because an explicit intent to a disabled component fails to start.
 */
package app.devicepolicy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lannomex.android.bormdm.app.activities.KioskActivity;
import com.lannomex.android.bormdm.app.activities.LockedOutDeviceActivity;
import com.lannomex.android.bormdm.app.activities.PelleTiaActivity;

public class ActivityLauncher {
    public void openKioskDisable(Context context) {
        Intent intent = new Intent(context, KioskActivity.class);
        // NEW_TASK lets a non-activity context, such as a service or receiver, start the screen.
        // CLEAR_TASK drops the activities already in that task, so Back cannot return to an
        // earlier screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("kiosk_type", KioskActivity.KIOSK_TYPE.DISABLE);
        context.startActivity(intent);
    }

    public void openKiosk(Context context) {
        Intent intent = new Intent(context, KioskActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("kiosk_type", KioskActivity.KIOSK_TYPE.KIOSK);
        context.startActivity(intent);
    }

    public void openLockedOutDevice(Context context, boolean hasPassword) {
        Intent intent = new Intent(context, LockedOutDeviceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The flag is passed on unchanged under the key "hasPassword" for the locked-out screen to
        // read.
        intent.putExtra("hasPassword", hasPassword);
        context.startActivity(intent);
    }

    public void openPelleTia(Context context, String packageName) {
        Intent intent = new Intent(context, PelleTiaActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Carries the same two extras as openSingleApp, but delivers them to PelleTiaActivity
        // instead of KioskActivity.
        intent.putExtra("kiosk_type", KioskActivity.KIOSK_TYPE.SINGLE_APP);
        intent.putExtra("single_app_package_name", packageName);
        context.startActivity(intent);
    }

    public void openSingleApp(Context context, String packageName) {
        Intent intent = new Intent(context, KioskActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("kiosk_type", KioskActivity.KIOSK_TYPE.SINGLE_APP);
        intent.putExtra("single_app_package_name", packageName);
        context.startActivity(intent);
    }

    public void enableKioskActivity(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, KioskActivity.class);
        // DONT_KILL_APP keeps the app's process running while the component state changes. The new
        // state stays in force until it is set again.
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public void disableKioskActivity(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, KioskActivity.class);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
