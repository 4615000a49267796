// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.net.ProxyProperties (a device
// SDK, not served): a global proxy setting.
package com.samsung.android.knox.net;

import java.util.ArrayList;
import java.util.List;

public class ProxyProperties {
    private String hostname;
    private int portNumber;
    private String pacFileUrl;
    private List<String> exclusionList = new ArrayList<>();
    private List<AuthConfig> authConfigList = new ArrayList<>();

    public void setHostname(String hostname) { this.hostname = hostname; }
    public String getHostname() { return hostname; }
    public void setPortNumber(int portNumber) { this.portNumber = portNumber; }
    public int getPortNumber() { return portNumber; }
    public void setPacFileUrl(String pacFileUrl) { this.pacFileUrl = pacFileUrl; }
    public String getPacFileUrl() { return pacFileUrl; }
    public void setExclusionList(List<String> list) { exclusionList = list == null ? new ArrayList<>() : new ArrayList<>(list); }
    public List<String> getExclusionList() { return exclusionList; }
    public void setAuthConfigList(List<AuthConfig> list) { authConfigList = list == null ? new ArrayList<>() : new ArrayList<>(list); }
    public List<AuthConfig> getAuthConfigList() { return authConfigList; }

    /** A usable setting: a host with a port, or a PAC file. */
    public boolean isValid() {
        return (hostname != null && !hostname.isEmpty() && portNumber > 0 && portNumber <= 65535)
                || (pacFileUrl != null && !pacFileUrl.isEmpty());
    }
}
