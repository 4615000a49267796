// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.accounts.ExchangeAccountPolicy
// (a device SDK, not served): keeps the Exchange accounts added through it; ids start at 1 and -1
// means "no such account".
package com.samsung.android.knox.accounts;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExchangeAccountPolicy {
    private final Map<Long, ExchangeAccount> accounts = new LinkedHashMap<>();
    private long nextId = 1;
    private int changeBroadcasts;

    public synchronized long addNewAccount(ExchangeAccount account) {
        if (account == null) {
            return -1;
        }
        long existing = getAccountId(account.domain, account.userName, account.serverAddress);
        if (existing != -1) {
            accounts.put(existing, account);
            return existing;
        }
        long id = nextId++;
        accounts.put(id, account);
        return id;
    }

    public synchronized long getAccountId(String domain, String userName, String serverAddress) {
        for (Map.Entry<Long, ExchangeAccount> entry : accounts.entrySet()) {
            ExchangeAccount a = entry.getValue();
            if (eq(a.domain, domain) && eq(a.userName, userName) && eq(a.serverAddress, serverAddress)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    public synchronized boolean deleteAccount(long id) {
        return accounts.remove(id) != null;
    }

    /** Drops an account still waiting for its set-up (here: any stored with these details). */
    public synchronized void removePendingAccount(String emailAddress, String userName, String domain, String serverAddress) {
        long id = getAccountId(domain, userName, serverAddress);
        if (id != -1 && eq(accounts.get(id).emailAddress, emailAddress)) {
            accounts.remove(id);
        }
    }

    public synchronized void sendAccountsChangedBroadcast() {
        changeBroadcasts++;
    }

    public synchronized ExchangeAccount getAccountDetails(long id) {
        return accounts.get(id);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
