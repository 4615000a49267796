package app.devicestate;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lannomex.android.bormdm.app.management.telephony.SimInfoManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android 10 and later: the SIM report names the number of SIM slots (modems) besides the active
 * SIM cards; mock locations are per app from Android 6.0 on, so the setting is read as the
 * selected mock location app.
 */
@TargetApi(Build.VERSION_CODES.Q)
public class MultiSimStateReporter extends TelephonyStateReporter {

    public MultiSimStateReporter(Context context) {
        super(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void logSimInfo() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        JSONObject value = new JSONObject();
        try {
            value.put("slots", tm == null ? 0 : tm.getPhoneCount());
            value.put("sims", new SimInfoManager(context).getSimInfoJson());
        } catch (JSONException e) {
            return;
        }
        logState("sim_info", value);
    }

    @Override
    public boolean isMockLocationEnabled() {
        // The developer option names the app allowed to mock locations; none means off.
        String mockApp = android.provider.Settings.Secure.getString(context.getContentResolver(), "mock_location_app");
        return mockApp != null && !mockApp.isEmpty();
    }
}
