package app.devicepolicy;

import android.content.Context;
import android.content.SharedPreferences;

import com.lannomex.android.bormdm.app.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The permission grant states applied through the policy manager ({packageName, permission,
 * grantState} objects), kept so the next sync knows what to reset.
 */
public class PermissionGrantStore {
    private static final String PREFS = "permission_grant_states";
    private static final String KEY = "states";
    private final SharedPreferences prefs;

    public PermissionGrantStore(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized JSONArray getStoredStates() {
        try {
            return new JSONArray(prefs.getString(KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public synchronized void storeGrant(JSONObject state) throws JSONException {
        JSONArray states = getStoredStates();
        if (Util.findMatchingJsonObject(states, state) == null) {
            states.put(state);
        }
        prefs.edit().putString(KEY, states.toString()).apply();
    }

    public synchronized void removeStoredGrant(JSONObject state) throws JSONException {
        JSONArray states = getStoredStates();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < states.length(); i++) {
            JSONObject stored = states.getJSONObject(i);
            if (Util.findMatchingJsonObject(new JSONArray().put(state), stored) == null) {
                kept.put(stored);
            }
        }
        prefs.edit().putString(KEY, kept.toString()).apply();
    }
}
