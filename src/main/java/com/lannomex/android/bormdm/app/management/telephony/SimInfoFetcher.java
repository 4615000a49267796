package com.lannomex.android.bormdm.app.management.telephony;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;

import org.json.JSONArray;

/**
 * Handles the "set SIM cards" command: the serials of the SIM cards now in the device become the
 * work SIM cards, which the SIM violation check compares against later.
 */
public class SimInfoFetcher {
    private final Context context;

    public SimInfoFetcher(Context context) {
        this.context = context;
    }

    /** Stores the serials of the present SIM cards; false when no SIM card with a serial is found. */
    public boolean fetchAndSaveSimCardInfo() {
        JSONArray serials = new JSONArray();
        for (SimInfoManager.SimInfo info : new SimInfoManager(context).getSimInfos()) {
            if (info.serialNumber != null && !info.serialNumber.isEmpty()) {
                serials.put(info.serialNumber);
            }
        }
        if (serials.length() == 0) {
            AppLogger.warn("SimInfoFetcher", "No SIM card serial found");
            return false;
        }
        PrefManager prefs = new PrefManager(context);
        prefs.setWorkSimSerials(serials.toString());
        prefs.setLastSimSerial(serials.optString(0));
        AppLogger.info("SimInfoFetcher", "Work SIM cards saved: " + serials.length());
        return true;
    }
}
