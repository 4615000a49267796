/*
 * Stand-in for AltBeacon's data provider response (not served): the data a beacon data service
 * returns for a beacon, as text.
 */
package org.altbeacon.beacon;

public class d_2 {
    private final String data;

    public d_2(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return data;
    }
}
