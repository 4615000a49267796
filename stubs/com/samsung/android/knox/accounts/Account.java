// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.accounts.Account (a device
// SDK, not served): an e-mail account on the device.
package com.samsung.android.knox.accounts;

public class Account {
    public long id;
    public String emailAddress;
    public String displayName;
}
