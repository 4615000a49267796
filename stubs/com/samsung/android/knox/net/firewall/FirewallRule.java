// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.net.firewall.FirewallRule (a
// device SDK, not served): one allow/deny rule.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

public class FirewallRule {
    public enum RuleType { ALLOW, DENY, REDIRECT, REDIRECT_EXCEPTION }

    private final RuleType ruleType;
    private final Firewall.AddressType addressType;
    private String ipAddress;
    private String portNumber;
    private Firewall.PortLocation portLocation = Firewall.PortLocation.ALL;
    private Firewall.NetworkInterface networkInterface = Firewall.NetworkInterface.ALL_NETWORKS;
    private AppIdentity application;

    public FirewallRule(RuleType ruleType, Firewall.AddressType addressType) {
        this.ruleType = ruleType;
        this.addressType = addressType;
    }

    public RuleType getRuleType() { return ruleType; }
    public Firewall.AddressType getAddressType() { return addressType; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
    public String getIpAddress() { return ipAddress; }
    public void setPortNumber(String portNumber) { this.portNumber = portNumber; }
    public String getPortNumber() { return portNumber; }
    public void setPortLocation(Firewall.PortLocation portLocation) { this.portLocation = portLocation; }
    public Firewall.PortLocation getPortLocation() { return portLocation; }
    public void setNetworkInterface(Firewall.NetworkInterface networkInterface) { this.networkInterface = networkInterface; }
    public Firewall.NetworkInterface getNetworkInterface() { return networkInterface; }
    public void setApplication(AppIdentity application) { this.application = application; }
    public AppIdentity getApplication() { return application; }
}
