// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.nfc.NfcPolicy (a device SDK,
// not served): keeps what is set through it; NFC can be started or stopped only while state
// changes are allowed.
package com.samsung.android.knox.nfc;

public class NfcPolicy {
    private boolean stateChangeAllowed = true;
    private boolean started;

    public boolean allowNFCStateChange(boolean allow) {
        stateChangeAllowed = allow;
        return true;
    }

    public boolean isNFCStateChangeAllowed() {
        return stateChangeAllowed;
    }

    public boolean startNFC(boolean start) {
        if (!stateChangeAllowed) {
            return false;
        }
        started = start;
        return true;
    }

    public boolean isNFCStarted() {
        return started;
    }
}
