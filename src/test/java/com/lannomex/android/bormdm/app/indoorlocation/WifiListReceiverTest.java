package com.lannomex.android.bormdm.app.indoorlocation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.wifi.WifiManager;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowScanResult;

import location.AgentCase;

public class WifiListReceiverTest extends AgentCase {
    private final WifiManager wifi = context.getSystemService(WifiManager.class);

    @Test
    public void anIndoorRequestSendsTheWifiScan() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("office", "00:11:22:33:44:55", "[WPA2]", -48, 2412),
                ShadowScanResult.newInstance("lab", "66:77:88:99:aa:bb", "[ESS]", -70, 5180)));
        push("w1", "indoor_request", "{}"); // the shadow announces the finished scan
        await(1, null);
        assertEquals(server.received().toString(), 1, sentTo("/devicescommands/w1").size());
        JSONArray networks = result("w1").getJSONObject("payload").getJSONArray("networks");
        assertEquals(2, networks.length());
        assertEquals("office", networks.getJSONObject(0).getString("ssid"));
        assertEquals(-70, networks.getJSONObject(1).getInt("level"));
    }

    @Test
    public void withWifiOffTheRequestGetsAnErrorAndNoScan() throws Exception {
        wifi.setWifiEnabled(false);
        push("w2", "indoor_request", "{}");
        await(1, null);
        assertEquals("error", result("w2").getString("status"));
        assertEquals("Wi-Fi is disabled.", result("w2").getString("message"));
    }
}
