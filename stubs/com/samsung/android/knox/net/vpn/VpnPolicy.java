// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.net.vpn.VpnPolicy (a device
// SDK, not served): keeps the VPN profiles created through it. Nothing connects, so every profile
// reads as "IDLE".
package com.samsung.android.knox.net.vpn;

import java.util.LinkedHashMap;
import java.util.Map;

public class VpnPolicy {
    private final Map<String, VpnAdminProfile> profiles = new LinkedHashMap<>();
    private boolean onlySecureConnections;

    public synchronized boolean createProfile(VpnAdminProfile profile) {
        if (profile == null || profile.profileName == null || profile.serverName == null) {
            return false;
        }
        profiles.put(profile.profileName, profile);
        return true;
    }

    public synchronized void deleteProfile(String profileName) {
        if (profileName != null) {
            profiles.remove(profileName);
        }
    }

    public synchronized String getServerName(String profileName) {
        VpnAdminProfile profile = profileName == null ? null : profiles.get(profileName);
        return profile == null ? null : profile.serverName;
    }

    public synchronized String[] getVpnList() {
        return profiles.keySet().toArray(new String[0]);
    }

    public synchronized String getState(String profileName) {
        return profiles.containsKey(profileName) ? "IDLE" : null;
    }

    public boolean allowOnlySecureConnections(boolean enable) {
        onlySecureConnections = enable;
        return true;
    }

    public boolean isOnlySecureConnectionsAllowed() {
        return onlySecureConnections;
    }
}
