/*
 * Value holder for one beacon's averaged scan result. toString gives brace-wrapped text such as
 * {name='x', distance=1.5, id='a,b,c', dbm=-60}.
 */
package app.beacon2;

public class BeaconSummary {
    private String deviceName;
    private double distance;
    private String beaconId;
    private int rssi;

    public BeaconSummary(String deviceName, double distance, String beaconId, int rssi) {
        this.deviceName = deviceName;
        this.distance = distance;
        this.beaconId = beaconId;
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return "{" +
                "name='" + deviceName + '\'' +
                ", distance=" + distance +
                ", id='" + beaconId + '\'' +
                ", dbm=" + rssi +
                '}';
    }
}
