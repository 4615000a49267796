/*
 * Stand-in for AltBeacon's BeaconManager (not served). It scans with Android's own Bluetooth LE
 * scanner, reads beacons with the registered parsers and, while a region is ranged, hands the beacons
 * seen in each round of 1.1 s to the range notifiers.
 */
package org.altbeacon.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconManager {
    private static final long ROUND_MILLIS = 1100;
    private static BeaconManager instance;

    private final Context context;
    private final List<BeaconParser> parsers = new CopyOnWriteArrayList<>();
    private final List<RangeNotifier> notifiers = new CopyOnWriteArrayList<>();
    private final List<Region> ranged = new CopyOnWriteArrayList<>();
    private final List<BeaconConsumer> consumers = new ArrayList<>();
    private final Map<String, Beacon> seen = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String address = result.getDevice().getAddress();
            String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
            for (BeaconParser parser : parsers) {
                Beacon beacon = parser.fromScanRecord(result.getScanRecord(), result.getRssi(), address, name);
                if (beacon != null) {
                    synchronized (seen) {
                        seen.put(address, beacon);
                    }
                    return;
                }
            }
        }
    };

    private final Runnable round = new Runnable() {
        @Override
        public void run() {
            List<Beacon> beacons;
            synchronized (seen) {
                beacons = new ArrayList<>(seen.values());
                seen.clear();
            }
            for (Region region : ranged) {
                List<Beacon> inRegion = new ArrayList<>();
                for (Beacon beacon : beacons) {
                    if (region.matches(beacon)) {
                        inRegion.add(beacon);
                    }
                }
                for (RangeNotifier notifier : notifiers) {
                    notifier.didRangeBeaconsInRegion(inRegion, region);
                }
            }
            if (!ranged.isEmpty()) {
                handler.postDelayed(this, ROUND_MILLIS);
            }
        }
    };

    private BeaconManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new BeaconManager(context);
        }
        return instance;
    }

    public List<BeaconParser> getBeaconParsers() {
        return parsers;
    }

    /** Binds a consumer; it is told when the (in-process) beacon service is ready. */
    public void bind(final BeaconConsumer consumer) {
        synchronized (consumers) {
            consumers.add(consumer);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumer.onBeaconServiceConnect();
            }
        });
    }

    public void unbind(BeaconConsumer consumer) {
        synchronized (consumers) {
            consumers.remove(consumer);
            if (consumers.isEmpty()) {
                ranged.clear();
                stopScan();
            }
        }
    }

    public void addRangeNotifier(RangeNotifier notifier) {
        notifiers.add(notifier);
    }

    public void removeAllRangeNotifiers() {
        notifiers.clear();
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        if (scanner == null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
            if (scanner == null) {
                throw new RemoteException("Bluetooth LE scanning is not available");
            }
            scanner.startScan(callback);
        }
        boolean first = ranged.isEmpty();
        ranged.add(region);
        if (first) {
            handler.postDelayed(round, ROUND_MILLIS);
        }
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        ranged.remove(region);
        if (ranged.isEmpty()) {
            handler.removeCallbacks(round);
            stopScan();
        }
    }

    private void stopScan() {
        if (scanner != null) {
            scanner.stopScan(callback);
            scanner = null;
        }
    }
}
