/*
 * Stand-in for AltBeacon's Beacon (not served): one sighting of a beacon.
 */
package org.altbeacon.beacon;

import java.util.List;

public class Beacon {
    private final List<Identifier> identifiers;
    private final int rssi;
    private final int txPower;
    private final String address;
    private final String name;

    Beacon(List<Identifier> identifiers, int rssi, int txPower, String address, String name) {
        this.identifiers = identifiers;
        this.rssi = rssi;
        this.txPower = txPower;
        this.address = address;
        this.name = name;
    }

    private Identifier id(int index) {
        return index < identifiers.size() ? identifiers.get(index) : null;
    }

    public Identifier getId1() {
        return id(0);
    }

    public Identifier getId2() {
        return id(1);
    }

    public Identifier getId3() {
        return id(2);
    }

    public int getRssi() {
        return rssi;
    }

    public String getBluetoothAddress() {
        return address;
    }

    public String getBluetoothName() {
        return name;
    }

    /** Metres, estimated from the signal strength and the power the beacon gives at one metre. */
    public double getDistance() {
        if (rssi == 0 || txPower == 0) {
            return -1.0;
        }
        double ratio = rssi * 1.0 / txPower;
        return ratio < 1.0 ? Math.pow(ratio, 10) : 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
    }
}
