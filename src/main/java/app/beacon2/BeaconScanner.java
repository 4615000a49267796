/*
 * Collects Bluetooth beacon sightings over fifteen ranging callbacks, averages them per beacon
 * address and stores the results. startScanning switches Bluetooth on if needed and binds to the
 * beacon service. onBeaconServiceConnect then starts ranging any beacon, and the notifier groups
 * each sighting by address. On the fifteenth callback, buildSummaries and finishScan store the
 * summaries, put Bluetooth back as it was, unbind and start a Wi-Fi scan. The notifier shares the
 * address map, the summary list and the callback counter with these methods.
 */
package app.beacon2;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.RemoteException;

import com.lannomex.android.bormdm.app.PrefManager;

import app.devicepolicy.DeviceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconScanner implements BeaconConsumer {
    private BeaconManager beaconManager;
    private Context context;
    private PrefManager summaryStore;
    private DeviceManager wifiToggle;
    private ArrayList<BeaconSummary> summaries;
    private int scanCount = 0;
    /**
     * Holds every sighting for each Bluetooth address, one entry per ranging callback in which
     * that beacon appeared. The notifier fills it and buildSummaries reads it.
     */
    private Map<String, List<Beacon>> beaconsByAddress = new HashMap<>();
    private WifiManager wifiManager;
    /**
     * True when Bluetooth was already on before startScanning, so finishScan leaves it on. False
     * means this scanner switched it on, and finishScan switches it off again.
     */
    private boolean keepWifiEnabled = false;

    public BeaconScanner(Context context) {
        beaconManager = BeaconManager.getInstanceForApplication(context);

        this.context = context;
        summaryStore = new PrefManager(context);
        wifiToggle = new DeviceManager(context);
        summaries = new ArrayList<>();

        // Five layouts are registered, and a packet is parsed when it fits any of them. The first
        // and the last differ only in their matching prefix and in the first also reading one data
        // byte.
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

        // Detect the telemetry Eddystone-TLM frame:
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15"));

        // Detect the main Eddystone-UID frame:
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));

        // Detect the URL frame:
        beaconManager.getBeaconParsers().add(new BeaconParser()
                .setBeaconLayout("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-20v"));

        beaconManager.getBeaconParsers().add(new BeaconParser()
                .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
    }

    /**
     * Makes one BeaconSummary per address. RSSI and distance are averaged over all sightings,
     * while the name and the comma-joined id1,id2,id3 come from the last sighting. RSSI uses
     * integer division, which truncates toward zero: readings -60 and -61 sum to -121 and give
     * -60.
     */
    private void buildSummaries() {
        Collection<List<Beacon>> locationBeacons = beaconsByAddress.values();
        for (List<Beacon> beaconList : locationBeacons) {
            double distanceSum = 0;
            int dbmSum = 0;
            for (int i = 0; i < beaconList.size(); i++) {
                Beacon beacon = beaconList.get(i);
                dbmSum += beacon.getRssi();
                distanceSum += beacon.getDistance();
                if (i == beaconList.size() - 1) {

                    Identifier id1 = beacon.getId1();
                    Identifier id2 = beacon.getId2();
                    Identifier id3 = beacon.getId3();
                    String id = String.valueOf(id1) + "," + String.valueOf(id2) + "," + String.valueOf(id3);

                    String deviceName = beacon.getBluetoothName();

                    double distance = distanceSum / (double) beaconList.size();
                    int rssi = dbmSum / beaconList.size();

                    BeaconSummary summary = new BeaconSummary(deviceName, distance, id, rssi);
                    summaries.add(summary);
                }
            }
        }
    }

    /**
     * Saves the summaries, switches Bluetooth off only if startScanning turned it on, unbinds and
     * asks for a Wi-Fi scan. It also runs, with no summaries, when ranging fails to start.
     */
    private void finishScan() {
        summaryStore.setBeaconList(summaries);
        if (!keepWifiEnabled) {
            wifiToggle.setBluetooth(false);
        }
        beaconManager.unbind(this);

        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();
    }

    @Override
    public void onBeaconServiceConnect() {
        // The manager is shared across the application, so old notifiers are cleared and only this
        // one counts callbacks and fills this map.
        beaconManager.removeAllRangeNotifiers();
        beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> collection, final Region region) {
                for (Beacon beacon : collection) {
                    String beaconAddress = beacon.getBluetoothAddress();
                    if (beaconsByAddress.get(beaconAddress) == null) {
                        beaconsByAddress.put(beaconAddress, new ArrayList<Beacon>());
                    }
                    List<Beacon> beaconList = beaconsByAddress.get(beaconAddress);
                    beaconList.add(beacon);
                }
                scanCount++;

                // Equality rather than >= makes the summary step run once; any later callback
                // pushes the count past 15 without repeating it.
                if (scanCount == 15) {
                    try {
                        buildSummaries();
                        beaconManager.stopRangingBeaconsInRegion(region);
                        finishScan();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        Region r = new Region(
                "MobivisorBeaconReqionID1",
                null, null, null);
        try {
            beaconManager.startRangingBeaconsInRegion(r);
        } catch (RemoteException e) {
            // If ranging cannot start, the scan ends at once, so Bluetooth is still restored and
            // the service unbound.
            finishScan();
        }
    }

    public void startScanning() {
        if (wifiToggle.isBluetoothEnabled()) {
            keepWifiEnabled = true;
        } else {
            wifiToggle.setBluetooth(true);
            keepWifiEnabled = false;
        }

        // Binding is asynchronous, and scanning begins in onBeaconServiceConnect() once the service
        // is connected.
        beaconManager.bind(this);
    }

    /**
     * These BeaconConsumer methods hand service binding to the constructor's context, which
     * BeaconScanStarter passes as the application context.
     */
    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        this.context.unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        return this.context.bindService(intent, serviceConnection, i);
    }

    @Override
    public Context getApplicationContext() {
        return this.context;
    }
}
