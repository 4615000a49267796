// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.restriction.RestrictionPolicy
// (a device SDK, not served): keeps every allow/deny set through it, so each getter returns what
// its setter set (everything is allowed until set otherwise).
package com.samsung.android.knox.restriction;

import java.util.HashMap;
import java.util.Map;

public class RestrictionPolicy {
    public static final int LOCKSCREEN_MULTIPLE_WIDGET_VIEW = 1;
    public static final int LOCKSCREEN_SHORTCUTS_VIEW = 2;

    private final Map<String, Boolean> allowed = new HashMap<>();

    private boolean set(String key, boolean allow) {
        synchronized (allowed) {
            allowed.put(key, allow);
        }
        return true;
    }

    /** Whether the named feature is allowed; true until something was set for it. */
    public boolean isAllowed(String key) {
        synchronized (allowed) {
            Boolean value = allowed.get(key);
            return value == null || value;
        }
    }

    public boolean allowAirplaneMode(boolean allow) { return set("airplaneMode", allow); }
    public boolean isAirplaneModeAllowed() { return isAllowed("airplaneMode"); }
    public boolean allowAndroidBeam(boolean allow) { return set("androidBeam", allow); }
    public boolean allowBluetooth(boolean allow) { return set("bluetooth", allow); }
    public boolean allowDataSaving(boolean allow) { return set("dataSaving", allow); }
    public boolean isDataSavingAllowed() { return isAllowed("dataSaving"); }
    public boolean allowDeveloperMode(boolean allow) { return set("developerMode", allow); }
    public boolean isDeveloperModeAllowed() { return isAllowed("developerMode"); }
    public boolean allowFactoryReset(boolean allow) { return set("factoryReset", allow); }
    public boolean allowFirmwareRecovery(boolean allow) { return set("firmwareRecovery", allow); }
    public boolean allowGoogleCrashReport(boolean allow) { return set("googleCrashReport", allow); }
    public boolean allowLockScreenView(int view, boolean allow) { return set("lockScreenView" + view, allow); }
    public boolean allowOTAUpgrade(boolean allow) { return set("otaUpgrade", allow); }
    public boolean allowPowerSavingMode(boolean allow) { return set("powerSavingMode", allow); }
    public boolean allowSBeam(boolean allow) { return set("sBeam", allow); }
    public boolean allowSafeMode(boolean allow) { return set("safeMode", allow); }
    public boolean allowSettingsChanges(boolean allow) { return set("settingsChanges", allow); }
    public boolean isSettingsChangesAllowed(boolean showMsg) { return isAllowed("settingsChanges"); }
    public boolean allowWallpaperChange(boolean allow) { return set("wallpaperChange", allow); }
    public boolean allowWiFi(boolean allow) { return set("wifi", allow); }
    public boolean allowWifiDirect(boolean allow) { return set("wifiDirect", allow); }
    public boolean allowEdgeScreen(int edgeFunctions, boolean allow) { return set("edgeScreen" + edgeFunctions, allow); }
    public boolean setAllowNonMarketApps(boolean allow) { return set("nonMarketApps", allow); }
    public boolean setBackup(boolean enable) { return set("backup", enable); }
    public boolean setCameraState(boolean enable) { return set("camera", enable); }
    public boolean isCameraEnabled(boolean showMsg) { return isAllowed("camera"); }
    public boolean setCellularData(boolean enable) { return set("cellularData", enable); }
    public boolean setMicrophoneState(boolean enable) { return set("microphone", enable); }
    public boolean setMockLocation(boolean enable) { return set("mockLocation", enable); }
    public boolean setScreenCapture(boolean enable) { return set("screenCapture", enable); }
    public boolean setSdCardState(boolean enable) { return set("sdCard", enable); }
    public boolean setTethering(boolean enable) { return set("tethering", enable); }
    public boolean setUsbDebuggingEnabled(boolean enable) { return set("usbDebugging", enable); }
    public boolean setUsbMediaPlayerAvailability(boolean enable) { return set("usbMediaPlayer", enable); }
}
