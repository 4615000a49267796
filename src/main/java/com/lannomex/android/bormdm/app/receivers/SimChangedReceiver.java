/*
 * Watches SIM state broadcasts and calls NetworkDataManager.refresh when a connected slot reports
 * a serial different from the last one seen. The first serial seen is only recorded, and both
 * helpers are created on first use by each receiver instance.
 */
package com.lannomex.android.bormdm.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.management.telephony.SimInfoManager;

import network.usage.NetworkDataManager;

public class SimChangedReceiver extends BroadcastReceiver {
    /**
     * Static, so the remembered serial outlives any single receiver object for the life of the
     * process; the empty string marks "none recorded yet".
     */
    private static String lastSimSerial = "";

    private SimInfoManager simInfoReader;
    private NetworkDataManager simChangeHandler;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing simId extra reads as -111, which fails the positive check below, as does 0.
        int phoneId = intent.getIntExtra("simId", -111);
        String data = intent.getStringExtra("state");
        if ("CONNECTED".equalsIgnoreCase(data) && phoneId > 0) {
            if (simInfoReader == null) {
                simInfoReader = new SimInfoManager(context);
            }
            String simSerial = simInfoReader.getSimInfoForSlot(phoneId).serialNumber;

            if (lastSimSerial.equals("") && simSerial != null) {
                // remember the first SIM seen so that later changes can be detected
                lastSimSerial = simSerial;
            } else if (!lastSimSerial.equals("") && simSerial != null && !lastSimSerial.equals(simSerial)) {
                // Example: with A recorded and B now reported, B is stored before refresh runs, so
                // a repeated B broadcast does not refresh again; a null serial changes nothing.
                lastSimSerial = simSerial;
                if (simChangeHandler == null) {
                    simChangeHandler = new NetworkDataManager(context);
                }
                simChangeHandler.refresh();
            }
        }
    }
}
