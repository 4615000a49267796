package com.lannomex.android.bormdm.app.management.firewall;

import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.policy.Policy;

import java.util.List;

/**
 * Default for devices without firewall support: applyPolicies always throws NotSupportedException.
 */
public class FirewallRules {

    public void applyPolicies(List<Policy> allowPolicy, List<Policy> denyPolicy) throws NotSupportedException {
        throw new NotSupportedException();
    }

}
