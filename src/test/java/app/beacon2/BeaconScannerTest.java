package app.beacon2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import app.devicestate.LogWriter;
import location.AgentCase;

public class BeaconScannerTest extends AgentCase {

    /** An iBeacon advertisement: Apple's company id, 02 15, a UUID, major 1, minor 7, -59 dBm at 1 m. */
    private static ScanResult iBeacon(BluetoothAdapter adapter, int rssi) {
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
        return new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), ScanRecord.parseFromBytes(adv), rssi, 0L);
    }

    @Test
    public void beaconsSeenByTheScannerAreAveragedStoredAndLoggedAndBluetoothIsRestored() throws Exception {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        adapter.disable();
        new PrefManager(context).setIndoorEnabled(true);
        new BeaconScanStarter(context).start();
        assertTrue(adapter.isEnabled());
        idle(0);

        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        ScanCallback callback = scanner.getScanCallbacks().iterator().next();
        for (int round = 0; round < 15; round++) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, iBeacon(adapter, round % 2 == 0 ? -60 : -62));
            idle(1100);
        }
        assertEquals(1, new PrefManager(context).getBeaconList().length());
        JSONObject beacon = new PrefManager(context).getBeaconList().getJSONObject(0);
        assertEquals(-60, beacon.getInt("rssi"));
        assertTrue(beacon.toString(), beacon.getString("beaconId").matches("10111213-?1415-?1617-?1819-?1a1b1c1d1e1f,1,7"));
        assertTrue(scanner.getScanCallbacks().isEmpty());
        assertFalse(adapter.isEnabled());

        // The Wi-Fi scan the scanner starts ends in the indoor log, which carries the beacons.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppLogger.init(context);
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle(0);
        String log = new String(Files.readAllBytes(new File(LogWriter.getInstance(context).getLogDirectory(), "lcbor.log").toPath()));
        assertTrue(log, log.contains("\"wifi_scan\"") && log.contains(",1,7"));
    }

    /** An Eddystone-UID frame: a namespace and an instance id, no third identifier. */
    private static ScanResult eddystoneUid(BluetoothAdapter adapter) {
        byte[] adv = new byte[27];
        adv[0] = 3;
        adv[1] = 0x03;
        adv[2] = (byte) 0xAA;
        adv[3] = (byte) 0xFE;
        adv[4] = 22;
        adv[5] = 0x16;
        adv[6] = (byte) 0xAA;
        adv[7] = (byte) 0xFE;
        adv[9] = (byte) -20;
        for (int i = 0; i < 16; i++) {
            adv[10 + i] = (byte) (0x20 + i);
        }
        return new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"), ScanRecord.parseFromBytes(adv), -70, 0L);
    }

    @Test
    public void anEddystoneBeaconIsStoredToo() {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        new PrefManager(context).setIndoorEnabled(true);
        new BeaconScanStarter(context).start();
        idle(0);

        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        for (int round = 0; round < 15; round++) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, eddystoneUid(adapter));
            idle(1100);
        }
        assertEquals(1, new PrefManager(context).getBeaconList().length());
    }

    @Test
    public void withIndoorOffNoScanStarts() {
        new BeaconScanStarter(context).start();
        idle(0);
        assertNull(new PrefManager(context).getBeaconList());
    }
}
