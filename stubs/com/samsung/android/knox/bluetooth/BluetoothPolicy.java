// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.bluetooth.BluetoothPolicy
// (a device SDK, not served): keeps what is set through it.
package com.samsung.android.knox.bluetooth;

public class BluetoothPolicy {
    private boolean outgoingCalls = true;
    private boolean dataTransfer = true;

    public boolean allowOutgoingCalls(boolean allow) {
        outgoingCalls = allow;
        return true;
    }

    public boolean isOutgoingCallsAllowed() {
        return outgoingCalls;
    }

    public boolean setAllowBluetoothDataTransfer(boolean allow) {
        dataTransfer = allow;
        return true;
    }

    public boolean getAllowBluetoothDataTransfer() {
        return dataTransfer;
    }
}
