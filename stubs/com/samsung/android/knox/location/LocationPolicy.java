// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.location.LocationPolicy (a
// device SDK, not served): keeps what is set through it.
package com.samsung.android.knox.location;

public class LocationPolicy {
    private boolean gpsStateChangeAllowed = true;
    private boolean gpsOn = true;

    public boolean setGPSStateChangeAllowed(boolean allow) {
        gpsStateChangeAllowed = allow;
        return true;
    }

    public boolean isGPSStateChangeAllowed() {
        return gpsStateChangeAllowed;
    }

    public boolean startGPS(boolean start) {
        gpsOn = start;
        return true;
    }

    public boolean isGPSOn() {
        return gpsOn;
    }
}
