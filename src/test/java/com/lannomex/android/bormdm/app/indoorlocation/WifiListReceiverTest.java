package com.lannomex.android.bormdm.app.indoorlocation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import command.PushMessageManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;

import location.Harness;
import server.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class WifiListReceiverTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private ManagementServer server;
    private ShadowWifiManager wifi;

    @Before
    public void setUp() throws Exception {
        server = Harness.server(context);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        wifi = shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void push(String id) throws Exception {
        server.answer("/devicescommands/" + id, "{\"status\":\"success\"}");
        new PushMessageManager(context).dispatchMessage(new PushMessage(id, "indoor_request", new JSONObject()));
    }

    @Test
    public void anIndoorRequestSendsTheWifiScan() throws Exception {
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        wifi.setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("office", "00:11:22:33:44:55", "[WPA2]", -48, 2412),
                ShadowScanResult.newInstance("lab", "66:77:88:99:aa:bb", "[ESS]", -70, 5180)));
        push("w1");
        // The system announces the finished scan.
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        List<ManagementServer.Received> sent = Harness.await(server, 1, null);
        assertEquals(1, sent.size());
        assertEquals("PUT /devicescommands/w1", sent.get(0).method + " " + sent.get(0).path);
        JSONObject result = new JSONObject(sent.get(0).body);
        assertEquals("indoor_request", result.getString("type"));
        JSONArray networks = result.getJSONObject("data").getJSONObject("payload").getJSONArray("networks");
        assertEquals(2, networks.length());
        assertEquals("office", networks.getJSONObject(0).getString("ssid"));
        assertEquals(-70, networks.getJSONObject(1).getInt("level"));
    }

    @Test
    public void withWifiOffTheRequestGetsAnErrorAndNoScan() throws Exception {
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        push("w2");
        List<ManagementServer.Received> sent = Harness.await(server, 1, null);
        JSONObject data = new JSONObject(sent.get(0).body).getJSONObject("data");
        assertEquals("error", data.getString("status"));
        assertEquals("Wi-Fi is disabled.", data.getString("message"));
    }
}
