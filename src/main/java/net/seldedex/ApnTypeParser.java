/*
 * Turns a JSON object of APN type flags, each key a type name, into either an ApnSetting type
 * bitmask or a comma-separated type list. Both methods check the same twelve keys in the same
 * fixed order. A key counts as selected only when it is present and optBoolean reads it as true.
 * They differ in platform gating: the bitmask drops mcx below API 29 and xcap below API 30, while
 * the string includes every selected key on any API level. Each falls back to default plus supl
 * when nothing ends up selected.
 */
package net.seldedex;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.data.ApnSetting;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ApnTypeParser {
    /**
     * The flags object is read on every call and never modified here.
     */
    private JSONObject apnJson;

    public ApnTypeParser( JSONObject jSONObject) {
        this.apnJson = jSONObject;
    }

    @TargetApi(Build.VERSION_CODES.P)
    public int getApnTypeBitmask() {
        // Starts with the cbs bit and clears it unless cbs is present and true, so bitmask is 0 or
        // TYPE_CBS before the other types are OR-ed in.
        int bitmask = ApnSetting.TYPE_CBS;
        int xcapType = 0;
        if (this.apnJson.has("cbs")) {
            if (!this.apnJson.optBoolean("cbs", false)) {
                bitmask = 0;
            }
        } else {
            bitmask = 0;
        }
        if (this.apnJson.has("default")) {
            if (this.apnJson.optBoolean("default", false)) {
                bitmask |= ApnSetting.TYPE_DEFAULT;
            }
        }
        if (this.apnJson.has("dun")) {
            if (this.apnJson.optBoolean("dun", false)) {
                bitmask |= ApnSetting.TYPE_DUN;
            }
        }
        if (this.apnJson.has("emergency")) {
            if (this.apnJson.optBoolean("emergency", false)) {
                bitmask |= ApnSetting.TYPE_EMERGENCY;
            }
        }
        if (this.apnJson.has("fota")) {
            if (this.apnJson.optBoolean("fota", false)) {
                bitmask |= ApnSetting.TYPE_FOTA;
            }
        }
        if (this.apnJson.has("hipri")) {
            if (this.apnJson.optBoolean("hipri", false)) {
                bitmask |= ApnSetting.TYPE_HIPRI;
            }
        }
        if (this.apnJson.has("ia")) {
            if (this.apnJson.optBoolean("ia", false)) {
                bitmask |= ApnSetting.TYPE_IA;
            }
        }
        if (this.apnJson.has("ims")) {
            if (this.apnJson.optBoolean("ims", false)) {
                bitmask |= ApnSetting.TYPE_IMS;
            }
        }
        // mcx only counts on API 29 (Q) and above; on older releases a true mcx flag adds nothing
        // to the mask.
        if (this.apnJson.has("mcx") && this.apnJson.optBoolean("mcx", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            bitmask |= ApnSetting.TYPE_MCX;
        }
        if (this.apnJson.has("mms")) {
            if (this.apnJson.optBoolean("mms", false)) {
                bitmask |= ApnSetting.TYPE_MMS;
            }
        }
        if (this.apnJson.has("supl")) {
            if (this.apnJson.optBoolean("supl", false)) {
                bitmask |= ApnSetting.TYPE_SUPL;
            }
        }
        // xcap is collected in its own variable and merged only on API 30 (R) and above.
        if (this.apnJson.has("xcap")) {
            if (this.apnJson.optBoolean("xcap", false)) {
                xcapType = ApnSetting.TYPE_XCAP;
            }
        } else {
            xcapType = 0;
        }
        // Example: {"xcap": true} alone on API 29 leaves bitmask at 0, so the fallback mask is
        // returned instead of an xcap-only one. {"default": true, "mms": true} gives TYPE_DEFAULT
        // | TYPE_MMS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            bitmask |= xcapType;
        }
        // No type selected: fall back to default, supl and hipri.
        return bitmask == 0 ? ApnSetting.TYPE_DEFAULT | ApnSetting.TYPE_SUPL : bitmask;
    }

    /**
     * Names are listed in the fixed check order, not the JSON order, so {"ims": true, "cbs": true}
     * gives "cbs,ims", and nothing selected gives "default,supl". Unlike getApnTypeBitmask, mcx
     * and xcap appear here on every API level.
     */
    public String getApnTypesString() {
        ArrayList arrayList = new ArrayList();
        if (this.apnJson.has("cbs") && this.apnJson.optBoolean("cbs", false)) {
            arrayList.add("cbs");
        }
        if (this.apnJson.has("default") && this.apnJson.optBoolean("default", false)) {
            arrayList.add("default");
        }
        if (this.apnJson.has("dun") && this.apnJson.optBoolean("dun", false)) {
            arrayList.add("dun");
        }
        if (this.apnJson.has("emergency") && this.apnJson.optBoolean("emergency", false)) {
            arrayList.add("emergency");
        }
        if (this.apnJson.has("fota") && this.apnJson.optBoolean("fota", false)) {
            arrayList.add("fota");
        }
        if (this.apnJson.has("hipri") && this.apnJson.optBoolean("hipri", false)) {
            arrayList.add("hipri");
        }
        if (this.apnJson.has("ia") && this.apnJson.optBoolean("ia", false)) {
            arrayList.add("ia");
        }
        if (this.apnJson.has("ims") && this.apnJson.optBoolean("ims", false)) {
            arrayList.add("ims");
        }
        if (this.apnJson.has("mcx") && this.apnJson.optBoolean("mcx", false)) {
            arrayList.add("mcx");
        }
        if (this.apnJson.has("mms") && this.apnJson.optBoolean("mms", false)) {
            arrayList.add("mms");
        }
        if (this.apnJson.has("supl") && this.apnJson.optBoolean("supl", false)) {
            arrayList.add("supl");
        }
        if (this.apnJson.has("xcap") && this.apnJson.optBoolean("xcap", false)) {
            arrayList.add("xcap");
        }
        return arrayList.size() > 0 ? TextUtils.join(",", arrayList) : "default,supl";
    }
}
