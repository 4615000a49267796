/*
 * Applies a requested list of runtime-permission grant states by comparing it with the states
 * recorded in permissionStore and sending only the differences to the device policy manager; it
 * also toggles the keyguard. setPermissionGrantStates parses the whole input first, then uses the
 * shared matching helper to find entries to remove and entries to add. It resets removed entries
 * to the default grant state and applies added ones. The store is updated only after each call the
 * policy manager accepts.
 */
package app.devicepolicy;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.Util;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.M)
public class PermissionGrantDeviceManager extends LockTaskDeviceManager {
    public PermissionGrantDeviceManager(Context context) {
        super(context);
    }

    /**
     * Each string must be a JSON object with packageName, permission and grantState; other keys
     * are dropped. A null list gives an empty array. A malformed entry throws, which stops the
     * whole update before any policy change.
     */
    private JSONArray parsePermissionStates(List<String> permissions) throws JSONException {
        JSONArray newPermissionStates = new JSONArray();
        if (permissions != null) {
            for (String data : permissions) {
                JSONObject obj = new JSONObject(data);
                JSONObject permissionState = new JSONObject();
                permissionState.put("packageName", obj.getString("packageName"));
                permissionState.put("permission", obj.getString("permission"));
                permissionState.put("grantState", obj.getInt("grantState"));

                newPermissionStates.put(permissionState);
            }
        }
        return newPermissionStates;
    }

    /**
     * Example: with stored states {X, Y} and requested {Y, Z}, and the helper matching Y in both,
     * this returns {Z} and removedPermissionGrants returns {X}.
     */
    private JSONArray newPermissionGrants(JSONArray oldStates, JSONArray newStates) throws JSONException {
        JSONArray newPermissionGrants = new JSONArray();
        for (int i = 0; i < newStates.length(); i++) {
            if (Util.findMatchingJsonObject(oldStates, newStates.getJSONObject(i)) == null) {
                newPermissionGrants.put(newStates.getJSONObject(i));
            }
        }
        return newPermissionGrants;
    }

    private JSONArray removedPermissionGrants(JSONArray oldStates, JSONArray newStates) throws JSONException {
        JSONArray removedPermissions = new JSONArray();
        for (int i = 0; i < oldStates.length(); i++) {
            if (Util.findMatchingJsonObject(newStates, oldStates.getJSONObject(i)) == null) {
                removedPermissions.put(oldStates.getJSONObject(i));
            }
        }
        return removedPermissions;
    }

    @Override
    public boolean setKeyguardAllowed(boolean allow) {
        try {
            // allow is inverted because the platform call takes a disable flag, so allow false
            // disables the keyguard.
            devicePolicyManager.setKeyguardDisabled(adminComponent, !allow);
            return true;
        } catch (SecurityException ex) {
            AppLogger.logMessage(logTag, "SecurityException at setAllowKeyGuard: " + ex.getMessage());
            return false;
        } catch (Exception ex) {
            AppLogger.logMessage(logTag, "Exception at setAllowKeyGuard: " + ex.getMessage());
            return false;
        }
    }

    @Override
    public boolean setPermissionGrantStates(List<String> permissions) {
        try {
            JSONArray newPermissionStates = parsePermissionStates(permissions);
            JSONArray oldPermissionStates = permissionStore.getStoredStates();
            JSONArray removedStates = removedPermissionGrants(oldPermissionStates, newPermissionStates);
            JSONArray addedStates = newPermissionGrants(oldPermissionStates, newPermissionStates);

            // Removals run before additions. The store changes only when the policy manager
            // accepts a call, so a rejected entry stays in the difference and is tried again on
            // the next call.
            for (int i = 0; i < removedStates.length(); i++) {
                JSONObject permsissionState = removedStates.getJSONObject(i);
                boolean send = devicePolicyManager.setPermissionGrantState(adminComponent,
                        permsissionState.getString("packageName"),
                        permsissionState.getString("permission"),
                        DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT
                );
                if (send)
                    permissionStore.removeStoredGrant(permsissionState);
            }
            for (int i = 0; i < addedStates.length(); i++) {
                JSONObject permsissionState = addedStates.getJSONObject(i);
                boolean send = devicePolicyManager.setPermissionGrantState(adminComponent,
                        permsissionState.getString("packageName"),
                        permsissionState.getString("permission"),
                        permsissionState.getInt("grantState")
                );
                if (send)
                    permissionStore.storeGrant(permsissionState);
            }
            // Returned even when some calls were rejected. An exception partway through keeps the
            // changes already made and stored, then returns false.
            return true;
        } catch (Exception ex) {
            AppLogger.logMessage(logTag, "Exception at setPermissionGrantStates: " + ex.getMessage());
            return false;
        }
    }
}
