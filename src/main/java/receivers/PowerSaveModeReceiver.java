package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.Util;

/**
 * Registered at run time for ACTION_POWER_SAVE_MODE_CHANGED. Battery saver can drop or delay the
 * agent's alarms, so on every change the availability checker alarm is registered again.
 */
public class PowerSaveModeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(intent.getAction())) {
            return;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean powerSave = powerManager != null && powerManager.isPowerSaveMode();
        AppLogger.info("PowerSaveModeReceiver", "power save mode changed, powerSave=" + powerSave);
        Util.resetAvailabilityChecker(context);
    }
}
