// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.bluetooth.BluetoothPolicy (a device SDK, not served): keeps what is set through it.
package com.samsung.android.knox.bluetooth;

public class BluetoothPolicy {
}
