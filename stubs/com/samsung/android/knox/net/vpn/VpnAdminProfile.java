// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.net.vpn.VpnAdminProfile (a
// device SDK, not served): the profile fields the agent fills in.
package com.samsung.android.knox.net.vpn;

public class VpnAdminProfile {
    public String profileName;
    public String serverName;
    public String vpnType;
    public String ipsecPreSharedKey;
    public String userName;
    public String userPassword;
}
