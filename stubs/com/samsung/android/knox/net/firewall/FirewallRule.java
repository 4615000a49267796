// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.net.firewall.FirewallRule (a device SDK, not served): keeps what is set through it.
package com.samsung.android.knox.net.firewall;

public class FirewallRule {
}
