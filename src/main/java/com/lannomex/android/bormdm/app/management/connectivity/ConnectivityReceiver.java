/*
 * Reacts to connectivity, Wi-Fi supplicant and Bluetooth state broadcasts, and does nothing unless
 * the settings helper reports the agent as inactive. On a connectivity change it records the
 * network extra info and starts a background policy run when that info differs. It then logs the
 * DNS servers and IP address, has the secure connection manager re-check VPN connections, and
 * sends a logout request when a temporary token is stored. Supplicant and Bluetooth changes go
 * straight to that manager. Helpers are created lazily per instance, but the last extra info and
 * last network state are static and shared by every instance in the process.
 */
package com.lannomex.android.bormdm.app.management.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;

import app.devicestate.DeviceStateReporter;
import app.network.SecureConnectionManager;
import app.phonecontrol.WifiSettingsHelper;
import app.policy2.PolicyManager;

import org.acra.ACRA;

public class ConnectivityReceiver extends BroadcastReceiver {
    private PolicyManager updateService;
    private AndroidHelper settingsStore;
    private PrefManager accountStore;
    private SecureConnectionManager connectivityMonitor;
    private DeviceStateReporter statusReporter;
    /**
     * Starts as empty rather than null, so the first broadcast without extra info still counts as
     * a change.
     */
    private static String lastExtraInfo = "";
    /**
     * Passed to logIpAddress and replaced with its return value on each connectivity change.
     */
    private static String lastNetworkState = "";

    private void syncInBackground(Context context) {
        if (updateService == null) {
            updateService = new PolicyManager(context);
        }
        // A new thread for each change keeps the policy run off onReceive; any exception is
        // caught, logged and reported to ACRA.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateService.applyPolicies(false);
                } catch (Exception e) {
                    Log.e("ConnectivityReceiver", "unexpected error: ", e);
                    Util.reportExceptionToAcra(e, context);
                }
            }
        }).start();
    }

    private void handleConnected(Context context, NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return;
        }
        if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            if (accountStore == null) {
                accountStore = new PrefManager(context);
            }

            final String jwt = accountStore.getTempJwtToken();
            // An empty token counts as no token, so the logout request goes out only for a
            // non-empty stored token on a connected network.
            if (jwt != null && !jwt.equals("")) {
                if (settingsStore == null) {
                    settingsStore = new AndroidHelper(context);
                }
                settingsStore.sendLogoutRequest();
            }
        }
    }

    private void onNetworkChange(Context context, NetworkInfo networkInfo) {
    }

    private void reportConnection(Context context, NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return;
        }
        if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {

            WifiSettingsHelper wifi = DeviceManagerFactory.getInstance().createWifiSettingsHelper(context);
            String dnsStr = wifi.getDnsServers().toString();
            // statusReporter is set in onReceive before this runs; the DNS server list is logged
            // as its toString text.
            statusReporter.logDns(dnsStr);
        }
    }

    public void recordWifiInfo(Context context, Intent intent) {
        String info = intent.getStringExtra("extraInfo");

        // Trace: lastExtraInfo is "" and info is null, so the second branch runs, a sync starts
        // and lastExtraInfo becomes null; the next null info returns here with no sync. A change
        // from null to a value, or from one value to another, starts a sync.
        if (lastExtraInfo == null && info == null) {
            return;
        } else if (lastExtraInfo == null || !lastExtraInfo.equals(info)) {

            syncInBackground(context);

            // The raw value, quotes included, is what the next broadcast is compared with; only
            // the ACRA custom data gets the stripped form, e.g. "net1" with quotes is stored there
            // as net1.
            lastExtraInfo = info;

            if (info != null) {
                info = info.replaceAll("\"", "");

                ACRA.getErrorReporter().putCustomData("wifi", info);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A fresh helper for each broadcast, separate from the settingsStore field that
        // handleConnected uses; every later step runs only when isAgentInactive() returns true.
        AndroidHelper settingsStore = new AndroidHelper(context);
        if (!settingsStore.isAgentInactive()) {
            return;
        }

        if (this.connectivityMonitor == null) {
            this.connectivityMonitor = new SecureConnectionManager(context);
        }

        if (statusReporter == null) {
            statusReporter = DeviceManagerFactory.getInstance().createAppManager(context);
        }

        try {

            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                // Either extra may be null; reportConnection and handleConnected then return
                // early, while the connection manager receives the null as it is.
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                NetworkInfo otherNetwork = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);

                recordWifiInfo(context, intent);

                reportConnection(context, networkInfo);

                onNetworkChange(context, networkInfo);

                // check if a vpn connection is already in progress
                connectivityMonitor.checkVpnConnection();

                // check registered vpn connections
                this.connectivityMonitor.onNetworkChanged(context, networkInfo, otherNetwork);

                lastNetworkState = statusReporter.logIpAddress(lastNetworkState);

                handleConnected(context, networkInfo);

            } else if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {

                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // The supplicant state is read from WifiManager's current connection rather than
                // from the intent.
                SupplicantState supplicantState = wifiInfo.getSupplicantState();

                connectivityMonitor.onSupplicantStateChanged(context, supplicantState);

            } else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                connectivityMonitor.onBluetoothStateChanged(context, bluetoothState);

            }
        } catch (Exception e) {
            // Any exception from a branch ends here, so a failing broadcast is logged and reported
            // instead of leaving onReceive.
            Log.e("ConnectivityReceiver", "onReceive: ", e);
            Util.reportExceptionToAcra(e, context);
        }
    }
}
