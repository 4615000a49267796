package app.beacon2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;
import android.Manifest;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.lannomex.android.bormdm.app.AppLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.devicestate.LogWriter;

import com.lannomex.android.bormdm.app.PrefManager;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class BeaconScannerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** An iBeacon advertisement: Apple's company id, 02 15, the UUID, major 1, minor 7, -59 dBm at 1 m. */
    private static ScanResult iBeacon(BluetoothAdapter adapter, String address, int rssi) {
        byte[] adv = new byte[27];
        adv[0] = 26;
        adv[1] = (byte) 0xFF;
        adv[2] = 0x4C;
        adv[4] = 0x02;
        adv[5] = 0x15;
        for (int i = 0; i < 16; i++) {
            adv[6 + i] = (byte) (0x10 + i);
        }
        adv[23] = 1;
        adv[25] = 7;
        adv[26] = (byte) -59;
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(adv), rssi, 0L);
    }

    @Test
    public void beaconsSeenByTheScannerAreAveragedAndStoredAndBluetoothIsRestored() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.disable();
        new PrefManager(context).setIndoorEnabled(true);
        new BeaconScanStarter(context).start();
        assertTrue(adapter.isEnabled());
        shadowOf(Looper.getMainLooper()).idle();

        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        assertEquals(1, scanner.getScanCallbacks().size());
        ScanCallback callback = scanner.getScanCallbacks().iterator().next();
        for (int round = 0; round < 15; round++) {
            callback.onScanResult(ScanSettingsCallbackType.ALL, iBeacon(adapter, "AA:BB:CC:DD:EE:01", round % 2 == 0 ? -60 : -62));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }

        JSONArray stored = new PrefManager(context).getBeaconList();
        assertEquals(1, stored.length());
        JSONObject beacon = stored.getJSONObject(0);
        assertEquals(-60, beacon.getInt("rssi"));
        assertEquals("101112131415161718191a1b1c1d1e1f,1,7".length(), beacon.getString("beaconId").replace("-", "").length());
        assertTrue(beacon.toString(), beacon.getString("beaconId").endsWith(",1,7"));
        assertTrue(scanner.getScanCallbacks().isEmpty());
        assertFalse(adapter.isEnabled());

        // The Wi-Fi scan the scanner starts ends in the indoor log, which carries the beacons.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppLogger.init(context);
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        File log = new File(LogWriter.getInstance(context).getLogDirectory(), "lcbor.log");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("\"wifi_scan\"") && text.contains(",1,7"));
    }

    @Test
    public void withIndoorOffNoScanStarts() {
        new BeaconScanStarter(context).start();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(new PrefManager(context).getBeaconList());
    }

    private static final class ScanSettingsCallbackType {
        static final int ALL = android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
    }
}
