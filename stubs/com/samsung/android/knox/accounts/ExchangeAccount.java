// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.accounts.ExchangeAccount (a
// device SDK, not served): the Exchange account the agent sets up.
package com.samsung.android.knox.accounts;

public class ExchangeAccount {
    public String emailAddress;
    public String userName;
    public String domain;
    public String serverAddress;
    public String password;
    public boolean useSSL;
    public int syncLookback;
    public int syncContacts;
    public int syncCalendar;

    public ExchangeAccount(String emailAddress, String userName, String domain, String serverAddress, String password) {
        this.emailAddress = emailAddress;
        this.userName = userName;
        this.domain = domain;
        this.serverAddress = serverAddress;
        this.password = password;
    }
}
