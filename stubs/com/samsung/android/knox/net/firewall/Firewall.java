// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.net.firewall.Firewall (a
// device SDK, not served): keeps the rules and domain filters added through it.
package com.samsung.android.knox.net.firewall;

import java.util.ArrayList;
import java.util.List;

public class Firewall {
    public enum AddressType { IPV4, IPV6, IPV4_IPV6 }
    public enum PortLocation { ALL, LOCAL, REMOTE }
    public enum NetworkInterface { ALL_NETWORKS, MOBILE_DATA_ONLY, WIFI_DATA_ONLY }

    public static final int FIREWALL_RULE_ALL = 15;

    private final List<FirewallRule> rules = new ArrayList<>();
    private final List<DomainFilterRule> domainRules = new ArrayList<>();
    private boolean enabled;

    public synchronized FirewallResponse[] addRules(FirewallRule[] newRules) {
        FirewallResponse[] responses = new FirewallResponse[newRules == null ? 0 : newRules.length];
        for (int i = 0; i < responses.length; i++) {
            rules.add(newRules[i]);
            responses[i] = new FirewallResponse(FirewallResponse.Result.SUCCESS, "rule added");
        }
        return responses;
    }

    public synchronized FirewallResponse[] clearRules(int ruleTypes) {
        rules.clear();
        return new FirewallResponse[]{new FirewallResponse(FirewallResponse.Result.SUCCESS, "rules cleared")};
    }

    public synchronized FirewallRule[] getRules() {
        return rules.toArray(new FirewallRule[0]);
    }

    public synchronized FirewallResponse[] addDomainFilterRules(List<DomainFilterRule> newRules) {
        FirewallResponse[] responses = new FirewallResponse[newRules == null ? 0 : newRules.size()];
        for (int i = 0; i < responses.length; i++) {
            domainRules.add(newRules.get(i));
            responses[i] = new FirewallResponse(FirewallResponse.Result.SUCCESS, "domain rule added");
        }
        return responses;
    }

    /** DomainFilterRule.CLEAR_ALL (or null) removes every domain rule. */
    public synchronized FirewallResponse[] removeDomainFilterRules(List<DomainFilterRule> toRemove) {
        if (toRemove == null || toRemove == DomainFilterRule.CLEAR_ALL) {
            domainRules.clear();
        } else {
            domainRules.removeAll(toRemove);
        }
        return new FirewallResponse[]{new FirewallResponse(FirewallResponse.Result.SUCCESS, "domain rules removed")};
    }

    public synchronized List<DomainFilterRule> getDomainFilterRules() {
        return new ArrayList<>(domainRules);
    }

    public synchronized FirewallResponse enableFirewall(boolean enable) {
        enabled = enable;
        return new FirewallResponse(FirewallResponse.Result.SUCCESS, enable ? "enabled" : "disabled");
    }

    public synchronized boolean isFirewallEnabled() {
        return enabled;
    }
}
