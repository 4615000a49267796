// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.net.firewall.DomainFilterRule (a device SDK, not served): keeps what is set through it.
package com.samsung.android.knox.net.firewall;

public class DomainFilterRule {
}
