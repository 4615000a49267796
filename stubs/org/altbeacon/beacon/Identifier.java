/*
 * Stand-in for AltBeacon's Identifier (not served): a beacon identifier field. Two-byte fields print
 * as numbers, 16-byte fields as UUIDs, others as hex.
 */
package org.altbeacon.beacon;

import java.util.Arrays;

public final class Identifier {
    private final byte[] value;

    public Identifier(byte[] value) {
        this.value = value.clone();
    }

    @Override
    public String toString() {
        if (value.length == 2) {
            return String.valueOf(((value[0] & 0xff) << 8) | (value[1] & 0xff));
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b & 0xff));
        }
        if (value.length == 16) {
            return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                    + hex.substring(16, 20) + "-" + hex.substring(20);
        }
        return "0x" + hex;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier && Arrays.equals(value, ((Identifier) other).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
