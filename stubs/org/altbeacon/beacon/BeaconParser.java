/*
 * Stand-in for AltBeacon's BeaconParser (not served): reads beacons out of Bluetooth LE advertisements
 * by a layout such as "m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24" (m: matching bytes of manufacturer
 * data counted from its company id, s: of service data counted from its 16-bit UUID, i: identifier,
 * p: power at one metre with an optional correction, d: data; x marks a frame that holds no beacon).
 */
package org.altbeacon.beacon;

import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BeaconParser {
    private boolean extraFrame;
    private String serviceUuid;
    private int[] match;
    private byte[] matchValue;
    private final List<int[]> idFields = new ArrayList<>();
    private int[] power;
    private int powerCorrection;

    public BeaconParser setBeaconLayout(String layout) {
        for (String term : layout.split(",")) {
            if (term.equals("x")) {
                extraFrame = true;
                continue;
            }
            String[] kindAndRest = term.split(":", 2);
            String[] rangeAndValue = kindAndRest[1].split("=", 2);
            String[] range = rangeAndValue[0].split(":");
            String[] ends = range[0].replace("v", "").split("-");
            int[] field = {Integer.parseInt(ends[0]), Integer.parseInt(ends[1])};
            switch (kindAndRest[0]) {
                case "m":
                    match = field;
                    matchValue = hex(rangeAndValue[1]);
                    break;
                case "s":
                    serviceUuid = rangeAndValue[1];
                    break;
                case "i":
                    idFields.add(field);
                    break;
                case "p":
                    power = field;
                    powerCorrection = range.length > 1 ? Integer.parseInt(range[1]) : 0;
                    break;
                default:
                    break;
            }
        }
        return this;
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The beacon in {@code record}, or null when this layout does not match it. */
    Beacon fromScanRecord(ScanRecord record, int rssi, String address, String name) {
        if (extraFrame || record == null) {
            return null;
        }
        List<byte[]> candidates = new ArrayList<>();
        if (serviceUuid != null) {
            Map<ParcelUuid, byte[]> data = record.getServiceData();
            if (data != null) {
                for (Map.Entry<ParcelUuid, byte[]> entry : data.entrySet()) {
                    String uuid = entry.getKey().getUuid().toString().substring(4, 8);
                    if (uuid.equalsIgnoreCase(serviceUuid)) {
                        byte[] uuidBytes = hex(serviceUuid);
                        candidates.add(concat(new byte[] {uuidBytes[1], uuidBytes[0]}, entry.getValue()));
                    }
                }
            }
        } else {
            SparseArray<byte[]> data = record.getManufacturerSpecificData();
            for (int i = 0; data != null && i < data.size(); i++) {
                int company = data.keyAt(i);
                candidates.add(concat(new byte[] {(byte) company, (byte) (company >> 8)}, data.valueAt(i)));
            }
        }
        for (byte[] bytes : candidates) {
            Beacon beacon = parse(bytes, rssi, address, name);
            if (beacon != null) {
                return beacon;
            }
        }
        return null;
    }

    private Beacon parse(byte[] bytes, int rssi, String address, String name) {
        if (match != null) {
            if (bytes.length <= match[1]) {
                return null;
            }
            for (int i = 0; i < matchValue.length; i++) {
                if (bytes[match[0] + i] != matchValue[i]) {
                    return null;
                }
            }
        }
        List<Identifier> ids = new ArrayList<>();
        for (int[] field : idFields) {
            int end = Math.min(field[1], bytes.length - 1);
            if (end < field[0]) {
                return null;
            }
            byte[] id = new byte[end - field[0] + 1];
            System.arraycopy(bytes, field[0], id, 0, id.length);
            ids.add(new Identifier(id));
        }
        int txPower = power != null && bytes.length > power[0] ? bytes[power[0]] + powerCorrection : 0;
        return new Beacon(ids, rssi, txPower, address, name);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
