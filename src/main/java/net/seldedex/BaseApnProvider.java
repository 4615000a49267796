/*
 * Shared base for APN providers. It converts raw APN strings to JSON objects, drops repeats by
 * _id, and reads operator details from TelephonyManager. applyApns here only throws
 * NotSupportedException, so a subclass that applies APNs overrides it and chains toJsonObjects
 * into removeDuplicates. One lazily fetched TelephonyManager field is shared by all the getters.
 * Parse failures are logged and reported through Util.reportExceptionToAcra rather than thrown.
 */
package net.seldedex;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.permission.PermissionHelper;

public class BaseApnProvider {
    private static final String TAG;
    protected final Context context;
    /**
     * Null until the first getter that needs it fetches the service; later calls reuse it.
     */
    private TelephonyManager telephonyManager;

    static {
        TAG = "b";
    }

    public BaseApnProvider( Context context) {
        this.context = context;
    }

    /**
     * Keeps the first object for each _id string and preserves input order. Each object is
     * compared with every kept one, so the cost grows with the square of the list size. A failed
     * _id read is logged, reported and skipped, so an object without an _id never matches and is
     * always kept, with one report per comparison.
     */
    protected  List<JSONObject> removeDuplicates( List<JSONObject> list) {
        boolean found;
        ArrayList arrayList = new ArrayList();
        for (JSONObject jSONObject : list) {
            Iterator<JSONObject> it = arrayList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    found = false;
                    break;
                }
                JSONObject next = it.next();
                try {
                    if (next.getString("_id").equals(jSONObject.getString("_id"))) {
                        found = true;
                        break;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "clearDuplicates: ", e);
                    // The report message embeds the whole input list, not only the object that
                    // failed.
                    Util.reportExceptionToAcra(e, this.context, "cannot get _id of '" + list + "'");
                }
            }
            if (!found) {
                arrayList.add(jSONObject);
            }
        }
        return arrayList;
    }

    /**
     * Parses each string in order. A string that is not valid JSON is logged, reported and left
     * out, so the result can be shorter than the input.
     */
    protected  List<JSONObject> toJsonObjects( List<String> list) {
        ArrayList arrayList = new ArrayList();
        for (String str : list) {
            try {
                arrayList.add(new JSONObject(str));
            } catch (JSONException e) {
                Log.e(TAG, "convertToJson: " + str, e);
                Util.reportExceptionToAcra(e, this.context, "cannot convert apn to json='" + str + "'");
            }
        }
        return arrayList;
    }

    /**
     * Default for providers that cannot apply APNs; callers must handle NotSupportedException.
     */
    public void applyApns( List<String> apns) throws NotSupportedException {
        throw new NotSupportedException();
    }

    protected String getGroupId() {
        if (this.telephonyManager == null) {
            this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        // Returns the group identifier only when the phone-state permission is held and the device
        // runs API 18 or above; otherwise it returns null.
        if (new PermissionHelper(this.context).hasPhoneStatePermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return this.telephonyManager.getGroupIdLevel1();
        }
        return null;
    }

    /**
     * Takes the first three characters of getNetworkOperator(): "310260" gives "310". Returns null
     * when the string is empty or shorter than three characters.
     */
    protected String getMccFromSim() {
        if (telephonyManager == null) {
            this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        String networkOperator = this.telephonyManager.getNetworkOperator();
        if (TextUtils.isEmpty(networkOperator) || networkOperator.length() < 3) {
            return null;
        }
        return networkOperator.substring(0, 3);
    }

    /**
     * Takes everything after the first three characters: "310260" gives "260". A string of three
     * characters or fewer gives null, so getMccFromSim can succeed while this returns null.
     */
    protected String getMncFromSim() {
        if (this.telephonyManager == null) {
            this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        String networkOperator = this.telephonyManager.getNetworkOperator();
        if (TextUtils.isEmpty(networkOperator) || networkOperator.length() <= 3) {
            return null;
        }
        return networkOperator.substring(3);
    }

    protected String getNetworkOperator() {
        if (this.telephonyManager == null) {
            this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return this.telephonyManager.getNetworkOperator();
    }

    protected String getNetworkOperatorName() {
        if (this.telephonyManager == null) {
            this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return this.telephonyManager.getNetworkOperatorName();
    }
}
