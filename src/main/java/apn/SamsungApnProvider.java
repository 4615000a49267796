package apn;

import android.content.Context;
import android.content.SharedPreferences;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.KnoxManager;
import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;

import net.seldedex.BaseApnProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies the server's APN list through the Knox ApnSettingsPolicy: the APNs the agent created
 * before are removed and the list is created anew.
 */
public class SamsungApnProvider extends BaseApnProvider {
    private static final String TAG = "SamsungApnProvider";

    public SamsungApnProvider(Context context) {
        super(context);
    }

    @Override
    public void applyApns(List<String> apns) {
        ApnSettingsPolicy policy = new KnoxManager(context).getEnterpriseDeviceManager().getApnSettingsPolicy();
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        Set<String> created = prefs.getStringSet("createdApnIds", new HashSet<String>());
        Set<String> newIds = new HashSet<>();
        for (ApnSettings old : policy.getApnList()) {
            if (created.contains(String.valueOf(old.id))) {
                policy.deleteApn(old.id);
            }
        }
        for (JSONObject json : removeDuplicates(toJsonObjects(apns))) {
            try {
                ApnSettings settings = new ApnSettings();
                settings.name = json.getString("name");
                settings.apn = json.getString("apn");
                settings.mcc = json.optString("mcc", getMccFromSim());
                settings.mnc = json.optString("mnc", getMncFromSim());
                settings.user = json.optString("userName", null);
                settings.password = json.optString("password", null);
                settings.proxy = json.optString("serverProxyAddress", null);
                settings.port = json.optInt("serverProxyPort", -1);
                settings.mmsc = json.optString("mmsc", null);
                settings.mmsProxy = json.optString("mmsProxyAddress", null);
                settings.mmsPort = json.has("mmsPort") ? String.valueOf(json.optInt("mmsPort")) : null;
                settings.authType = json.optInt("authType", -1);
                long id = policy.createApnSettings(settings);
                if (id == -1) {
                    AppLogger.warn(TAG, "APN not created: " + settings.name);
                } else {
                    newIds.add(String.valueOf(id));
                }
            } catch (JSONException e) {
                AppLogger.warn(TAG, "Invalid APN: " + e.getMessage());
            }
        }
        prefs.edit().putStringSet("createdApnIds", newIds).apply();
    }
}
