// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.accounts.EmailAccountPolicy (a device SDK, not served): keeps what is set through it.
package com.samsung.android.knox.accounts;

public class EmailAccountPolicy {
}
