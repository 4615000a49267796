// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.net.firewall.DomainFilterRule
// (a device SDK, not served): allowed and denied domains of one app.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

import java.util.ArrayList;
import java.util.List;

public class DomainFilterRule {
    /** Passed to Firewall.removeDomainFilterRules to remove every rule. */
    public static final List<DomainFilterRule> CLEAR_ALL = new ArrayList<>();

    private AppIdentity application;
    private List<String> allowDomains = new ArrayList<>();
    private List<String> denyDomains = new ArrayList<>();

    public DomainFilterRule(AppIdentity application) {
        this.application = application;
    }

    public AppIdentity getApplication() { return application; }
    public void setApplication(AppIdentity application) { this.application = application; }
    public List<String> getAllowDomains() { return allowDomains; }
    public void setAllowDomains(List<String> domains) { allowDomains = domains == null ? new ArrayList<>() : domains; }
    public List<String> getDenyDomains() { return denyDomains; }
    public void setDenyDomains(List<String> domains) { denyDomains = domains == null ? new ArrayList<>() : domains; }
}
