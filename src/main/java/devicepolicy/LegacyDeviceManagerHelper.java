package devicepolicy;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import app.devicepolicy.DeviceManagerHelper;

/**
 * The policy-manager wrapper before API 17, where airplane mode is a system (not global) setting.
 */
public class LegacyDeviceManagerHelper extends DeviceManagerHelper {
    private final Context context;

    public LegacyDeviceManagerHelper(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setAirplaneMode(boolean enabled) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, enabled ? 1 : 0);
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", enabled);
        context.sendBroadcast(intent);
    }
}
