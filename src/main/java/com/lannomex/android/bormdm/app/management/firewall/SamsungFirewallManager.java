/*
 * Turns the firewall rule strings of the currently matching allow and deny policies into Knox
 * firewall state. setFirewallRules gathers and deduplicates the strings and splits them into IP
 * rules and hostname rules. applyDomainRules then replaces the domain filter rules and returns
 * extra IP rules resolved from the hostnames, and applyIpRules replaces all firewall rules with
 * the IP rules plus those extras and switches the firewall on or off. Allow strings read
 * host:port;portLocation with an optional ;network, deny strings
 * host:port;portLocation;package;network, and rules naming the server's own host are dropped.
 */
package com.lannomex.android.bormdm.app.management.firewall;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.KnoxManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.policy.Policy;
import com.google.gson.Gson;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.firewall.FirewallRule;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import app.network.SecureConnectionManager;
import app.policy2.PolicyManager;

public class SamsungFirewallManager extends FirewallRules {
    private final Firewall firewall;

    private final Context context;
    private final IpAddressMatcher ipAddressMatcher;

    protected SecureConnectionManager policyContext;
    private final Gson gson;

    public SamsungFirewallManager(Context context) {

        // The Firewall handle taken from the Knox enterprise device manager below is the one every
        // later rule change goes through.
        EnterpriseDeviceManager edm = new KnoxManager(context).getEnterpriseDeviceManager();
        this.policyContext = new SecureConnectionManager(context);

        firewall = edm.getFirewall();
        this.context = context;
        ipAddressMatcher = new IpAddressMatcher();
        gson = new Gson();
    }

    /**
     * Resolves each host by a DNS lookup at call time and adds one IPv4 rule of the given type for
     * the resolved address, tied to the package; a host that fails to resolve, or any other
     * failure, is logged and skipped, so the list can gain fewer rules than there are hosts.
     */
    private void addHostRules(List<FirewallRule> list, List<String> hosts,
                              FirewallRule.RuleType ruleType, String packageName)
    {
        String ip;
        for (String host : hosts) {
            try {
                ip = InetAddress.getByName(host).getHostAddress();
                FirewallRule firewallRule = new FirewallRule(ruleType, Firewall.AddressType.IPV4);
                firewallRule.setIpAddress(ip);
                firewallRule.setApplication(new AppIdentity(packageName, null));

                list.add(firewallRule);
            } catch (UnknownHostException e) {
                AppLogger.warn("SamsungFirewallManager", "addConvertedToIpRules: " + e.getMessage());
            } catch (Exception e) {
                AppLogger.warn("SamsungFirewallManager", "addConvertedToIpRules: " + e.getMessage());
            }
        }
    }

    private List<FirewallRule> applyDomainRules(List<String> allowRules, List<String> denyRules) {

        // Every existing domain filter rule is cleared first, so rules from an earlier call are
        // not kept.
        firewall.removeDomainFilterRules(DomainFilterRule.CLEAR_ALL);

        List<DomainFilterRule> newAllowRules = createDomainFilterRules(DomainFilterRuleType.ALLOW, allowRules);
        List<DomainFilterRule> newDenyRules = createDomainFilterRules(DomainFilterRuleType.DENY, denyRules);

        List<FirewallRule> extraFirewallRules = new ArrayList<>();

        // first block rules and then allow rules
        for (DomainFilterRule rule : newDenyRules) {
            addHostRules(extraFirewallRules, rule.getDenyDomains(),
                    FirewallRule.RuleType.DENY, rule.getApplication().getPackageName());
        }

        // Allow domain rules always carry package * because createDomainFilterRule reads no
        // package for them, so their resolved-IP rules cover every app.
        for (DomainFilterRule rule : newAllowRules) {
            addHostRules(extraFirewallRules, rule.getAllowDomains(),
                    FirewallRule.RuleType.ALLOW, rule.getApplication().getPackageName());
        }

        for (DomainFilterRule rule : newDenyRules) {

            // block dns requests of an application only if the rule has a specific package name
            if (hasApplication(rule)) {
                FirewallRule firewallRuleDenyDns = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
                firewallRuleDenyDns.setIpAddress("*");
                firewallRuleDenyDns.setPortNumber("53"); // dns
                firewallRuleDenyDns.setApplication(new AppIdentity(rule.getApplication().getPackageName(), null));

                extraFirewallRules.add(firewallRuleDenyDns);
            }

            // This runs after the resolved-IP rules were built, so the added domain reaches only
            // the domain filter sent below, not the IP rule list.
            if (isChromeRule(rule)) {
                // A copy: the rule's list is the fixed singleton list made in createDomainFilterRule.
                List<String> denyDomains = new ArrayList<>(rule.getDenyDomains());
                if (!denyDomains.contains("*.googlezip.net")) {
                    denyDomains.add("*.googlezip.net");
                    rule.setDenyDomains(denyDomains);
                }
            }
        }

        AppLogger.debug("SamsungFirewallManager", "applyDomainRules: newDenyRules= " + gson.toJson(newDenyRules));
        // Only deny domain rules go to the domain filter; allow domain rules take effect only
        // through their resolved-IP rules in the returned list.
        if (newDenyRules.size() > 0) {
            FirewallResponse[] addDomainFilterRulesResponse = firewall.addDomainFilterRules(newDenyRules);
            AppLogger.debug("SamsungFirewallManager", "addDomainFilterRulesResponse=" + gson.toJson(addDomainFilterRulesResponse));
        }

        // The returned list holds resolved deny rules, then resolved allow rules, then the per-app
        // port 53 denies.
        return extraFirewallRules;
    }

    private void applyIpRules(List<String> allowRules, List<String> denyRules, List<FirewallRule> extraFirewallRules) {
        FirewallResponse[] addFirewallRuleResponse;

        FirewallRule[] allowFirewallRules = createIpRules(FirewallRule.RuleType.ALLOW, allowRules);
        FirewallRule[] denyFirewallRules = createIpRules(FirewallRule.RuleType.DENY, denyRules);

        // Final order is allow IP rules, deny IP rules, then the extras from applyDomainRules.
        FirewallRule[] allRules = Util.concatArrays(allowFirewallRules, denyFirewallRules);
        FirewallRule[] newRules = Util.concatArrays(allRules, extraFirewallRules.toArray(new FirewallRule[]{}));

        AppLogger.debug("SamsungFirewallManager", "applyIpRules: newRules= " + gson.toJson(newRules));

        // all rule types
        firewall.clearRules(15);

        // The rules were cleared just before, so this call replaces the whole set rather than
        // adding to an earlier one; with no rules nothing is added.
        if (newRules.length > 0) {
            addFirewallRuleResponse = firewall.addRules(newRules);
            AppLogger.info("SamsungFirewallManager", "applyIpRules: newRulesResponse=" + gson.toJson(addFirewallRuleResponse));
        }

        // The firewall is on only when at least one rule exists and off when the list is empty;
        // the current state is checked first so enableFirewall is called only on a change.
        if (newRules.length > 0) {
            if (!firewall.isFirewallEnabled()) {
                firewall.enableFirewall(true);
            }
        } else {
            if (firewall.isFirewallEnabled()) {
                firewall.enableFirewall(false);
            }
        }
    }

    private List<DomainFilterRule> createDomainFilterRules(DomainFilterRuleType domainFilterRuleType, List<String> rules) {

        DomainFilterRule domainFilterRule;
        List<DomainFilterRule> newRules = new ArrayList<>();
        // Rules that createDomainFilterRule rejects come back as null and are dropped, so the
        // result can be shorter than the input.
        for (int i = 0; i < rules.size(); i++) {
            domainFilterRule = createDomainFilterRule(domainFilterRuleType, rules.get(i));
            if (domainFilterRule != null) {
                newRules.add(domainFilterRule);
            }
        }

        return newRules;
    }

    private FirewallRule[] createIpRules(FirewallRule.RuleType ruleType, List<String> rules) {

        List<FirewallRule> newRules;

        newRules = new ArrayList<>();

        for (int i = 0; i < rules.size(); i++) {
            FirewallRule firewallRule = createFirewallRule(ruleType, rules.get(i));
            if (firewallRule != null) {
                newRules.add(firewallRule);
            }
        }

        return newRules.toArray(new FirewallRule[]{});
    }

    private DomainFilterRule createDomainFilterRule(DomainFilterRuleType domainFilterRuleType, String rule) {

        // Only the host part of the first field is used, and port and port location are ignored;
        // e.g. deny "a.test:80;*;com.a;*" gives a deny domain a.test for package com.a, while
        // "a.test:80;*;com.a;wifi" returns null.
        String[] elements = rule.split(";");

        // rule fields
        String remoteIP = elements[0].split(":")[0];

        if (isSelfBlockingRule(remoteIP)) {
            // ignore
            return null;
        }

        // package name
        String packageName = "*";
        // network type (*, wifi, data)
        String network = null;

        // Allow rules, and deny rules without exactly four fields, keep package * and no network,
        // so they apply to every app on every network.
        if (domainFilterRuleType == DomainFilterRuleType.DENY && elements.length == 4) {
            packageName = elements[2];

            network = elements[3];
        }

        if (network != null && !network.equals("*")) {
            // domain filter rules are only applied when they cover every network type
            return null;
        }

        DomainFilterRule knoxRule = new DomainFilterRule(new AppIdentity(packageName, null));
        if (domainFilterRuleType == DomainFilterRuleType.ALLOW) {
            knoxRule.setAllowDomains(Collections.singletonList(remoteIP));
        } else {
            knoxRule.setDenyDomains(Collections.singletonList(remoteIP));
        }

        AppLogger.debug("SamsungFirewallManager", "createDomainFilterRule: " + gson.toJson(knoxRule));

        return knoxRule;
    }

    private FirewallRule createFirewallRule(FirewallRule.RuleType ruleType, String rule) {

        FirewallRule newRule = new FirewallRule(ruleType, Firewall.AddressType.IPV4);

        String[] elements = rule.split(";");

        // rule fields
        String remoteIP = elements[0].split(":")[0];

        if (isSelfBlockingRule(remoteIP)) {
            // ignore
            return null;
        }

        String remotePort = elements[0].split(":")[1];
        // extract the fields of the element
        String portLocation = elements[1];
        String packageName = "*", network = null;
        if (ruleType == FirewallRule.RuleType.ALLOW) {
            // A deny rule with three fields has its third field ignored, and an allow rule never
            // sets a package.
            if (elements.length == 3) {
                network = elements[2];
            }
        } else {
            if (elements.length == 4) {
                packageName = elements[2];
                network = elements[3];
            }
        }

        newRule.setIpAddress(remoteIP);
        newRule.setPortNumber(remotePort);

        switch (portLocation) {
            case "*":
                newRule.setPortLocation(Firewall.PortLocation.ALL);
                break;
            case "local":
                newRule.setPortLocation(Firewall.PortLocation.LOCAL);
                break;
            case "remote":
                newRule.setPortLocation(Firewall.PortLocation.REMOTE);
                break;
            // An unknown port location leaves the rule's default in place.
            default:
        }

        // packageName starts as * and is only replaced by a split field, which is never null, so
        // this branch always runs.
        if (packageName != null) {
            newRule.setApplication(new AppIdentity(packageName, null));
        }

        if (network != null) {
            switch (network) {
                case "*":
                    newRule.setNetworkInterface(Firewall.NetworkInterface.ALL_NETWORKS);
                    break;
                case "data":
                    newRule.setNetworkInterface(Firewall.NetworkInterface.MOBILE_DATA_ONLY);
                    break;
                case "wifi":
                    newRule.setNetworkInterface(Firewall.NetworkInterface.WIFI_DATA_ONLY);
                    break;
                default:

            }
        }

        AppLogger.debug("SamsungFirewallManager", "createFirewallRule: " + gson.toJson(newRule));

        return newRule;
    }

    private boolean isHostnameRule(String rule) {
        String ip = rule.substring(0, rule.indexOf(':'));

        return !"*".equals(ip) && !ipAddressMatcher.matchesIpv4(ip);
    }

    private boolean isSelfBlockingRule(String remoteIP) {
        // if the url rule blocks connection to updates server,
        // we prevent this, because it will block communication to updates server
        String serverUrl = Util.getServerUrl(context);
        if (serverUrl == null) {
            // we have no way to detect if url rule is self blocking, so treat it as not self blocking
            return false;
        }
        try {
            URL serverUrlObject = new URL(serverUrl);
            String serverHostname = serverUrlObject.getHost();
            return serverHostname.equals(remoteIP);
        } catch (Exception e) {
            AppLogger.error("SamsungFirewallManager", "isSelfBlockingRule: ", e);
        }

        return false;
    }

    private Set<String> collectFeatureValues(List<Policy> policies, String featureName) {
        // LinkedHashSet removes duplicates across policies while keeping first-seen order, so a
        // rule listed in two matching policies is applied once.
        Set<String> values = new LinkedHashSet<>();

        for (Policy policy: policies) {
            // Only policies whose criteria match now, checked against the current time and the
            // last known location, contribute values.
            if (policy.isCriteriaMatchedFor(policyContext, Calendar.getInstance(), PolicyManager.getLastLocation())) {
                values.addAll(policy.getListFeatureValue(featureName));
            }
        }

        return values;
    }


    @Override
    public void setFirewallRules(List<Policy> allowPolicies, List<Policy> denyPolicies) {
        Set<String> allowRules = collectFeatureValues(allowPolicies, "allowed_firewall_rules");
        Set<String> denyRules = collectFeatureValues(denyPolicies, "denied_firewall_rules");

        List<String> allowIpRules = new ArrayList<>();
        List<String> denyIpRules = new ArrayList<>();

        List<String> allowDomainRules = new ArrayList<>();
        List<String> denyDomainRules = new ArrayList<>();

        // Each rule lands in exactly one of the two lists for its type, as isHostnameRule decides.
        for (String allowRule : allowRules) {
            if (isHostnameRule(allowRule)) {
                allowDomainRules.add(allowRule);
            } else {
                allowIpRules.add(allowRule);
            }
        }

        for (String denyRule : denyRules) {
            if (isHostnameRule(denyRule)) {
                denyDomainRules.add(denyRule);
            } else {
                denyIpRules.add(denyRule);
            }
        }

        // Domain rules are handled first because they return the extra resolved-IP rules that
        // applyIpRules has to include.
        List<FirewallRule> extraFirewallRules = applyDomainRules(allowDomainRules, denyDomainRules);

        AppLogger.debug("SamsungFirewallManager", "extraFirewallRules=" + gson.toJson(extraFirewallRules));

        applyIpRules(allowIpRules, denyIpRules, extraFirewallRules);
    }

    class IpAddressMatcher {
        private Pattern IPV4_PATTERN = Pattern.compile(
                "^(" + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "){3}" + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

        public boolean matchesIpv4(String ip) {
            return IPV4_PATTERN.matcher(ip).matches();
        }
    }

    /**
     * Decides in createDomainFilterRule whether allow or deny domains are set and whether package
     * and network fields are read.
     */
    private enum DomainFilterRuleType {
        ALLOW,
        DENY,
    }

    private boolean hasApplication(DomainFilterRule rule) {
        return !"*".equals(rule.getApplication().getPackageName());
    }

    /**
     * An exact package-name match, so a rule for package * never gets this handling.
     */
    private boolean isChromeRule(DomainFilterRule rule) {
        return "com.android.chrome".equals(rule.getApplication().getPackageName());
    }
}
