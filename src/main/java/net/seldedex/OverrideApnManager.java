/*
 * Makes the device's override APN list, managed through DevicePolicyManager with this app's admin
 * component, match a given list of APN JSON strings. applyApns parses and de-duplicates the input
 * with the base-class helpers and builds an ApnSetting for each through parseApn and its setters.
 * It then updates an override with the same entry name or adds a new one, and finally removes
 * overrides whose names were not supplied. Entry name is the only matching key, so renaming an APN
 * in the input removes the old override and adds a new one. Overrides are switched on only when at
 * least one APN was applied.
 */
package net.seldedex;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telephony.data.ApnSetting;
import android.util.Log;

import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.P)
public class OverrideApnManager extends BaseApnProvider {
    private static final String TAG2;
    private ComponentName adminComponent;
    /**
     * The same Context as the base class's context field, used here for the policy service and
     * error reports.
     */
    private Context context2;
    private DevicePolicyManager devicePolicyManager;

    static {
        TAG2 = "c0";
    }

    public OverrideApnManager( Context context) {
        super(context);
        this.context2 = context;
        this.adminComponent = MdmDeviceAdmin.getComponentName(context);
        this.devicePolicyManager = (DevicePolicyManager) context2.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * A -1 result is only logged and nothing is thrown, so applyApns carries on with the next APN.
     */
    private void addApn( ApnSetting apnSetting) {
        int apnSetting2 = this.devicePolicyManager.addOverrideApn(this.adminComponent, apnSetting);
        if (apnSetting2 == -1) {
            Log.e(TAG2, "addOverrideApn: Apn already exist");
        }
    }

    /**
     * If any read throws, such as a missing name or apn, every later field is skipped, including
     * types, operator, proxies and protocols. build() then runs on whatever was set, and applyApns
     * skips the entry when build() returns null.
     */
    private ApnSetting parseApn(JSONObject jsonObject) {
        ApnSetting.Builder builder = new ApnSetting.Builder();
        try {
            builder.setEntryName(jsonObject.getString("name"));
            builder.setApnName(jsonObject.getString("apn"));
            if (jsonObject.has("userName")) {
                builder.setUser(jsonObject.getString("userName"));
            }
            if (jsonObject.has("password")) {
                builder.setPassword(jsonObject.getString("password"));
            }
            if (jsonObject.has("serverProxyPort")) {
                builder.setProxyPort(jsonObject.getInt("serverProxyPort"));
            }
            if (jsonObject.has("mmsc")) {
                builder.setMmsc(Uri.parse(jsonObject.getString("mmsc")));
            }
            if (jsonObject.has("mmsPort")) {
                builder.setMmsProxyPort(jsonObject.getInt("mmsPort"));
            }
            if (jsonObject.has("authType")) {
                // An authType of -1 is stored as 0; any other value passes through unchanged.
                builder.setAuthType(jsonObject.getInt("authType") == -1 ? 0 : jsonObject.getInt("authType"));
            }
            // An mvnoType of -1 leaves the builder's MVNO type unset.
            if (jsonObject.has("mvnoType") && jsonObject.getInt("mvnoType") != -1) {
                builder.setMvnoType(jsonObject.getInt("mvnoType"));
            }
            if (jsonObject.has("mcc") && jsonObject.has("mnc")) {
                // The operator numeric is MCC followed by MNC, so "310" and "260" give "310260".
                // Both keys are needed; otherwise the values from the current network operator are
                // used.
                builder.setOperatorNumeric(jsonObject.getString("mcc") + jsonObject.getString("mnc"));
            } else {
                String mccFromSim = getMccFromSim();
                String mncFromSim = getMncFromSim();
                if (mccFromSim != null && mncFromSim != null) {
                    builder.setOperatorNumeric(mccFromSim + mncFromSim);
                } else {
                    Log.e(TAG2, "parseApn mccFromSim: " + mccFromSim + " mncFromSim: " + mncFromSim);
                }
            }
            setApnTypes(builder, jsonObject);
            setServerProxyAddress(builder, jsonObject);
            setMmsProxyAddress(builder, jsonObject);
            builder.setCarrierEnabled(true);
            // ApnSetting.PROTOCOL_IPV4V6 is used for both home and roaming.
            builder.setProtocol(ApnSetting.PROTOCOL_IPV4V6);
            builder.setRoamingProtocol(ApnSetting.PROTOCOL_IPV4V6);
        } catch (JSONException e) {
            Log.e(TAG2, "parseApn: ", e);
            Util.reportExceptionToAcra(e, this.context2, "cannot parse apn json '" + jsonObject  + "'");
        }
        return builder.build();
    }

    // Falls back to bitmask 21 (default, supl, hipri) when no types are given or they cannot be read.
    private void setApnTypes( ApnSetting.Builder builder,  JSONObject jsonObject) {
        if (!jsonObject.has("apnTypes")) {
            builder.setApnTypeBitmask(ApnSetting.TYPE_DEFAULT | ApnSetting.TYPE_SUPL);
            return;
        }
        // getJSONObject throws when apnTypes is not a JSON object, which leads to the catch below
        // and the same fallback mask.
        try {
            builder.setApnTypeBitmask(new ApnTypeParser(jsonObject.getJSONObject("apnTypes")).getApnTypeBitmask());
        } catch (JSONException e) {
            Log.e(TAG2, "setApnType: ", e);
            Util.reportExceptionToAcra(e, this.context2, "cannot parse apnTypes json '" + jsonObject + "'");
            builder.setApnTypeBitmask(ApnSetting.TYPE_DEFAULT | ApnSetting.TYPE_SUPL);
        }
    }

    /**
     * On API 29 and up the string is passed as is. On API 28 it becomes the host name of an
     * InetAddress made by getByAddress over a fixed four-byte address, with no name lookup, so
     * only the byte length could make that call throw.
     */
    private void setMmsProxyAddress( ApnSetting.Builder builder,  JSONObject jsonObject) {
        if (jsonObject.has("mmsProxyAddress")) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    builder.setMmsProxyAddress(jsonObject.getString("mmsProxyAddress"));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    builder.setMmsProxyAddress(InetAddress.getByAddress(jsonObject.getString("mmsProxyAddress"), new byte[]{0, 0, 0, 0}));
                }
            } catch (JSONException | UnknownHostException e) {
                Log.e(TAG2, "mmsProxyAddress: ", e);
                Util.reportExceptionToAcra(e, this.context2, "cannot parse apnTypes json '" + jsonObject + "'");
            }
        }
    }

    /**
     * Uses the same version split as setMmsProxyAddress. A failure is logged and reported, and the
     * builder is left without a proxy address.
     */
    private void setServerProxyAddress( ApnSetting.Builder builder,  JSONObject jsonObject) {
        if (jsonObject.has("serverProxyAddress")) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    builder.setProxyAddress(jsonObject.getString("serverProxyAddress"));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    builder.setProxyAddress(InetAddress.getByAddress(jsonObject.getString("serverProxyAddress"), new byte[]{0, 0, 0, 0}));
                }
            } catch (JSONException | UnknownHostException e) {
                Log.e(TAG2, "serverProxyAddress: ", e);
                Util.reportExceptionToAcra(e,this.context2, "cannot parse apnTypes json '" + jsonObject + "'");
            }
        }
    }

    @Override
    public void applyApns( List<String> list) throws NotSupportedException {
        // Parsing and then de-duplicating by _id means invalid strings and repeated ids never
        // reach the policy manager.
        List<JSONObject> removeDuplicates = removeDuplicates(toJsonObjects(list));
        Set<String> hashSet = new HashSet<>();
        HashMap<String, ApnSetting> hashMap = new HashMap<>();
        // Existing overrides are indexed by entry name. If two share a name, the later one in the
        // list takes the map slot, and the other is neither updated nor removed.
        for (ApnSetting apnSetting : getOverrideApns()) {
            hashMap.put(apnSetting.getEntryName(), apnSetting);
        }
        for (JSONObject jSONObject : removeDuplicates) {
            ApnSetting apnSetting2 = parseApn(jSONObject);
            if (apnSetting2 == null) {
                continue;
            }
            if (hashMap.containsKey(apnSetting2.getEntryName())) {
                // Updating reuses the existing override's id, so that entry keeps its identity.
                updateApn(hashMap.get(apnSetting2.getEntryName()).getId(), apnSetting2);
            } else {
                addApn(apnSetting2);
            }
            // Names applied in this run; any existing override whose name is missing here is
            // removed below.
            hashSet.add(apnSetting2.getEntryName());
        }
        for (Map.Entry<String, ApnSetting> entry : hashMap.entrySet()) {
            if (!hashSet.contains(entry.getKey())) {
                removeApn(entry.getValue());
            }
        }
        // An empty or fully unparseable input removes every existing override and disables
        // overrides.
        setOverrideApnsEnabled(hashSet.size() > 0);
    }

    private List<ApnSetting> getOverrideApns() {
        return this.devicePolicyManager.getOverrideApns(this.adminComponent);
    }

    private void removeApn( ApnSetting apnSetting) {
        this.devicePolicyManager.removeOverrideApn(this.adminComponent, apnSetting.getId());
    }

    private void setOverrideApnsEnabled( boolean z) {
        this.devicePolicyManager.setOverrideApnsEnabled(this.adminComponent, z);
    }

    private void updateApn( int i,  ApnSetting apnSetting) {
        this.devicePolicyManager.updateOverrideApn(this.adminComponent, i, apnSetting);
    }
}
