package net.seldedex;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Maps a JSON object of boolean flags to ApnSetting type bits or to a comma-separated type string.
 */
public class ApnTypeParser {
    private JSONObject apnJson;

    public ApnTypeParser( JSONObject jSONObject) {
        this.apnJson = jSONObject;
    }

    @TargetApi(28)
    public int getApnTypeBitmask() {
        // Starts as 128 (CBS) and is cleared unless "cbs" is true.
        int i = 128;
        int i2 = 0;
        if (this.apnJson.has("cbs")) {
            if (!this.apnJson.optBoolean("cbs", false)) {
                i = 0;
            }
        } else {
            i = 0;
        }
        if (this.apnJson.has("default")) {
            if (this.apnJson.optBoolean("default", false)) {
                // 17 is DEFAULT (1) plus HIPRI (16). For example, {"default":true,"mms":true}
                // gives 17 | 2 = 19.
                i |= 17;
            }
        }
        if (this.apnJson.has("dun")) {
            if (this.apnJson.optBoolean("dun", false)) {
                i |= 8;
            }
        }
        if (this.apnJson.has("emergency")) {
            if (this.apnJson.optBoolean("emergency", false)) {
                i |= 512;
            }
        }
        if (this.apnJson.has("fota")) {
            if (this.apnJson.optBoolean("fota", false)) {
                i |= 32;
            }
        }
        if (this.apnJson.has("hipri")) {
            if (this.apnJson.optBoolean("hipri", false)) {
                i |= 16;
            }
        }
        if (this.apnJson.has("ia")) {
            if (this.apnJson.optBoolean("ia", false)) {
                i |= 256;
            }
        }
        if (this.apnJson.has("ims")) {
            if (this.apnJson.optBoolean("ims", false)) {
                i |= 64;
            }
        }
        // MCX (1024) is added only on API 29 and later.
        if (this.apnJson.has("mcx") && this.apnJson.optBoolean("mcx", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            i |= 1024;
        }
        if (this.apnJson.has("mms")) {
            if (this.apnJson.optBoolean("mms", false)) {
                i |= 2;
            }
        }
        if (this.apnJson.has("supl")) {
            if (this.apnJson.optBoolean("supl", false)) {
                i |= 4;
            }
        }
        if (this.apnJson.has("xcap")) {
            if (this.apnJson.optBoolean("xcap", false)) {
                i2 = 2048;
            }
        } else {
            i2 = 0;
        }
        // XCAP (2048) is added only on API 30 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            i |= i2;
        }
        // No type selected: fall back to default, supl and hipri.
        return i == 0 ? 21 : i;
    }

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
        // With no flags true, the string falls back to "default,supl". This differs from the
        // bitmask fallback, which also includes hipri.
        return arrayList.size() > 0 ? TextUtils.join(",", arrayList) : "default,supl";
    }
}
