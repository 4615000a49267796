package com.lannomex.android.bormdm.app.management.firewall;

import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.policy.Policy;

import java.util.List;

/**
 * Default for devices without firewall support: setFirewallRules always throws NotSupportedException.
 */
public class FirewallRules {

    public void setFirewallRules(List<Policy> allowPolicy, List<Policy> denyPolicy) throws NotSupportedException {
        throw new NotSupportedException();
    }

}
