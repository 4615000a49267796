// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.net.wifi.WifiPolicy (a device
// SDK, not served): keeps what is set through it.
package com.samsung.android.knox.net.wifi;

public class WifiPolicy {
    public static final int SECURITY_LEVEL_OPEN = 0;
    public static final int SECURITY_LEVEL_WEP = 1;
    public static final int SECURITY_LEVEL_WPA = 2;
    public static final int SECURITY_LEVEL_IEEE8021X = 3;
    public static final int SECURITY_LEVEL_EAP_FAST = 4;
    public static final int SECURITY_LEVEL_EAP_LEAP = 5;
    public static final int SECURITY_LEVEL_EAP_PEAP = 6;
    public static final int SECURITY_LEVEL_EAP_TLS = 7;
    public static final int SECURITY_LEVEL_EAP_TTLS = 8;

    private int minimumRequiredSecurity = SECURITY_LEVEL_OPEN;
    private final java.util.List<String> ssidBlackList = new java.util.ArrayList<>();
    private final java.util.List<String> ssidWhiteList = new java.util.ArrayList<>();

    public synchronized boolean addWifiSsidsToBlackList(java.util.List<String> ssids) {
        for (String ssid : ssids) {
            if (!ssidBlackList.contains(ssid)) ssidBlackList.add(ssid);
        }
        return true;
    }

    public synchronized boolean clearWifiSsidsFromBlackList() {
        ssidBlackList.clear();
        return true;
    }

    public synchronized java.util.List<String> getWifiSsidsFromBlackLists() {
        return new java.util.ArrayList<>(ssidBlackList);
    }

    public synchronized boolean addWifiSsidsToWhiteList(java.util.List<String> ssids) {
        for (String ssid : ssids) {
            if (!ssidWhiteList.contains(ssid)) ssidWhiteList.add(ssid);
        }
        return true;
    }

    public synchronized boolean clearWifiSsidsFromWhiteList() {
        ssidWhiteList.clear();
        return true;
    }

    public synchronized java.util.List<String> getWifiSsidsFromWhiteLists() {
        return new java.util.ArrayList<>(ssidWhiteList);
    }

    public boolean setMinimumRequiredSecurity(int level) {
        minimumRequiredSecurity = level;
        return true;
    }

    public int getMinimumRequiredSecurity() {
        return minimumRequiredSecurity;
    }
}
