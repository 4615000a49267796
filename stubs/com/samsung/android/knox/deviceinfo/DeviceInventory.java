// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.deviceinfo.DeviceInventory
// (a device SDK, not served): reads what Android itself reports.
package com.samsung.android.knox.deviceinfo;

import android.os.Build;

public class DeviceInventory {
    public String getSerialNumber() {
        try {
            return Build.getSerial();
        } catch (SecurityException e) {
            return Build.UNKNOWN;
        }
    }
}
