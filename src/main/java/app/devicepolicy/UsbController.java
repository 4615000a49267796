package app.devicepolicy;

import android.content.Context;
import android.provider.Settings;

import com.lannomex.android.bormdm.app.management.NotSupportedException;

/**
 * Turns USB data (adb over USB and mass storage) on or off for a system app, through the global
 * settings that a system app may write. Throws NotSupportedException when the write is refused.
 */
public class UsbController {
    private final Context context;

    public UsbController(Context context) {
        this.context = context;
    }

    public void manageUsb(boolean enable) throws NotSupportedException {
        try {
            Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, enable ? 1 : 0);
            Settings.Global.putInt(context.getContentResolver(), "usb_mass_storage_enabled", enable ? 1 : 0);
        } catch (SecurityException e) {
            throw new NotSupportedException();
        }
    }
}
