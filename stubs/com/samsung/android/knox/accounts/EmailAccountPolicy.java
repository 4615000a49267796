// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.accounts.EmailAccountPolicy (a
// device SDK, not served): keeps the e-mail accounts added through it; -1 means "none".
package com.samsung.android.knox.accounts;

import java.util.LinkedHashMap;
import java.util.Map;

public class EmailAccountPolicy {
    private final Map<Long, EmailAccount> accounts = new LinkedHashMap<>();
    private long nextId = 1;

    public synchronized long addNewAccount(EmailAccount account) {
        if (account == null) {
            return -1;
        }
        long id = nextId++;
        accounts.put(id, account);
        return id;
    }

    public synchronized long getAccountId(String login, String serverAddress, String protocol) {
        for (Map.Entry<Long, EmailAccount> e : accounts.entrySet()) {
            EmailAccount a = e.getValue();
            if (eq(a.incomingServerLogin, login) && eq(a.incomingServerAddress, serverAddress) && eq(a.incomingProtocol, protocol)) {
                return e.getKey();
            }
        }
        return -1;
    }

    public synchronized Account[] getAllEmailAccounts() {
        Account[] result = new Account[accounts.size()];
        int i = 0;
        for (Map.Entry<Long, EmailAccount> e : accounts.entrySet()) {
            Account account = new Account();
            account.id = e.getKey();
            account.emailAddress = e.getValue().emailAddress;
            result[i++] = account;
        }
        return result;
    }

    public synchronized boolean deleteAccount(long id) {
        return accounts.remove(id) != null;
    }

    public synchronized void removePendingAccount(String login, String protocol, String serverAddress) {
        long id = getAccountId(login, serverAddress, protocol);
        if (id != -1) {
            accounts.remove(id);
        }
    }

    private int changeBroadcasts;

    /** Tells the mail app that accounts changed (counted here). */
    public synchronized void sendAccountsChangedBroadcast() {
        changeBroadcasts++;
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
