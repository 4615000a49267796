package app.devicestate;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

/**
 * Android 6.0 and later: whether the agent is exempt from battery optimisation (Doze), and the
 * battery level from BatteryManager.
 */
@TargetApi(Build.VERSION_CODES.M)
public class BatteryStateReporter extends PowerStateReporter {

    public BatteryStateReporter(Context context) {
        super(context);
    }

    @Override
    public Boolean isIgnoringBatteryOptimizations() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm == null ? null : pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    @Override
    public float getBatteryLevel() {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        int capacity = bm == null ? Integer.MIN_VALUE : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        // Without a fuel gauge the property is 0 or MIN_VALUE; the battery broadcast then answers.
        return capacity > 0 && capacity <= 100 ? capacity : super.getBatteryLevel();
    }
}
