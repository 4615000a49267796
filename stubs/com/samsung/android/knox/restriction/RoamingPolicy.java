// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.restriction.RoamingPolicy
// (a device SDK, not served): keeps what is set through it.
package com.samsung.android.knox.restriction;

public class RoamingPolicy {
    private boolean roamingData = true;
    private boolean roamingSync = true;
    private boolean roamingVoiceCalls = true;

    public void setRoamingData(boolean enable) {
        roamingData = enable;
    }

    public boolean isRoamingDataEnabled() {
        return roamingData;
    }

    public void setRoamingSync(boolean enable) {
        roamingSync = enable;
    }

    public boolean isRoamingSyncEnabled() {
        return roamingSync;
    }

    public void setRoamingVoiceCalls(boolean enable) {
        roamingVoiceCalls = enable;
    }

    public boolean isRoamingVoiceCallsEnabled() {
        return roamingVoiceCalls;
    }
}
