package com.lannomex.android.bormdm.app.management.telephony;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.lannomex.android.bormdm.app.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the SIM cards of the device through TelephonyManager and, from Android 5.1 on,
 * SubscriptionManager. Identifiers (serial, number) need READ_PHONE_STATE and, from Android 10 on,
 * device or profile owner rights; without them they are left null.
 */
public class SimInfoManager {

    /** One SIM card. Slots are numbered from 1, as the SIM change broadcast names them. */
    public static class SimInfo {
        public int slot;
        public String serialNumber;
        public String operatorName;
        public String operatorCode;
        public String countryIso;
        public String phoneNumber;
        public int state;

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("slot", slot);
                json.put("serialNumber", serialNumber);
                json.put("operatorName", operatorName);
                json.put("operatorCode", operatorCode);
                json.put("countryIso", countryIso);
                json.put("phoneNumber", phoneNumber);
                json.put("state", state);
            } catch (JSONException e) {
                AppLogger.warn("SimInfoManager", "JSONException at toJson: " + e.getMessage());
            }
            return json;
        }
    }

    private final Context context;
    private final TelephonyManager telephonyManager;

    public SimInfoManager(Context context) {
        this.context = context;
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private boolean canReadPhoneState() {
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** True when a SIM card is inserted and unlocked. */
    public boolean isSimReady() {
        return telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public int getSimState() {
        return telephonyManager == null ? TelephonyManager.SIM_STATE_UNKNOWN : telephonyManager.getSimState();
    }

    /** The SIM in the given slot (from 1); a SimInfo with null values when there is none. */
    public SimInfo getSimInfoForSlot(int slot) {
        for (SimInfo info : getSimInfos()) {
            if (info.slot == slot) {
                return info;
            }
        }
        SimInfo empty = new SimInfo();
        empty.slot = slot;
        empty.state = TelephonyManager.SIM_STATE_ABSENT;
        return empty;
    }

    /** Every active SIM card. */
    public List<SimInfo> getSimInfos() {
        List<SimInfo> result = new ArrayList<>();
        if (telephonyManager == null) {
            return result;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && canReadPhoneState()) {
            try {
                SubscriptionManager subscriptionManager = (SubscriptionManager)
                        context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subscriptions = subscriptionManager == null ? null
                        : subscriptionManager.getActiveSubscriptionInfoList();
                if (subscriptions != null) {
                    for (SubscriptionInfo subscription : subscriptions) {
                        SimInfo info = new SimInfo();
                        info.slot = subscription.getSimSlotIndex() + 1;
                        info.serialNumber = subscription.getIccId();
                        info.operatorName = String.valueOf(subscription.getCarrierName());
                        info.operatorCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                ? telephonyManager.createForSubscriptionId(subscription.getSubscriptionId()).getSimOperator()
                                : subscription.getMcc() + "" + subscription.getMnc();
                        info.countryIso = subscription.getCountryIso();
                        info.phoneNumber = subscription.getNumber();
                        info.state = TelephonyManager.SIM_STATE_READY;
                        result.add(info);
                    }
                    return result;
                }
            } catch (SecurityException e) {
                AppLogger.debug("SimInfoManager", "SecurityException at getActiveSubscriptionInfoList");
            }
        }
        if (isSimReady()) {
            SimInfo info = new SimInfo();
            info.slot = 1;
            info.state = telephonyManager.getSimState();
            info.operatorName = telephonyManager.getSimOperatorName();
            info.operatorCode = telephonyManager.getSimOperator();
            info.countryIso = telephonyManager.getSimCountryIso();
            if (canReadPhoneState()) {
                try {
                    info.serialNumber = telephonyManager.getSimSerialNumber();
                    info.phoneNumber = telephonyManager.getLine1Number();
                } catch (SecurityException e) {
                    AppLogger.debug("SimInfoManager", "SecurityException at getSimSerialNumber");
                }
            }
            result.add(info);
        }
        return result;
    }

    public JSONArray getSimInfoJson() {
        JSONArray array = new JSONArray();
        for (SimInfo info : getSimInfos()) {
            array.put(info.toJson());
        }
        return array;
    }
}
