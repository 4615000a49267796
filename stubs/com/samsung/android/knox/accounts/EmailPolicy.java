// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.accounts.EmailPolicy (a device
// SDK, not served): keeps what is set through it.
package com.samsung.android.knox.accounts;

public class EmailPolicy {
    private boolean accountAdditionAllowed = true;

    public boolean allowAccountAddition(boolean allow) {
        accountAdditionAllowed = allow;
        return true;
    }

    public boolean isAccountAdditionAllowed() {
        return accountAdditionAllowed;
    }
}
