/*
 * Manages email accounts on Samsung devices through the Knox email account policy, and keeps a
 * local queue of the accounts it added. addNewEmail builds an account from the stored user name
 * and the Email's server settings, and queues the Email only when the device accepts it. Each
 * clearing method pops one queued Email on a background thread and removes its pending account;
 * clearEmailAccounts also looks up the account id and deletes the account. The clearing threads
 * reach the policy through the protected helpers, which a subclass overrides to change the
 * backend.
 */
package email;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.KnoxManager;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.QueueDatabase;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.email.Email;
import app.queue.QueueStore;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.EmailAccount;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.EmailPolicy;

public class SamsungEmailManager extends BaseEmailManager {

    protected final EnterpriseDeviceManager deviceManager;
    protected final EmailAccountPolicy accountPolicy;
    protected final EmailPolicy emailPolicy;

    protected final PrefManager settings;
    /**
     * Holds each Email added here, with its username set to the name used on the device; the
     * clearing methods take back the first item via popFirst.
     */
    protected final QueueDatabase<Email> emailQueue;

    public SamsungEmailManager(Context context) {
        this.settings = new PrefManager(context);
        this.emailQueue = new QueueStore(context).emailQueue();
        this.deviceManager = new KnoxManager(context).getEnterpriseDeviceManager();
        this.accountPolicy = EnterpriseDeviceManager.getInstance(context).getEmailAccountPolicy();
        this.emailPolicy = EnterpriseDeviceManager.getInstance(context).getEmailPolicy();
    }

    @Override
    public void addNewEmail(Email email) {
        String emailUserName = this.settings.getUserName();
        // A name without "@" gets a fixed domain appended, e.g. "jdoe" becomes
        // "jdoe@your-domain.com"; that value serves as address, incoming user and outgoing user.
        if(!emailUserName.contains("@")) {
            emailUserName = emailUserName + "@your-domain.com";
        }

        boolean accountExists = false;
        Account[] existingAccounts = this.accountPolicy.getAllEmailAccounts();
        if(existingAccounts != null) {
            Account[] emailAccount = existingAccounts;
            int accountId = existingAccounts.length;
            // The flag ends true if, for any existing account's address, the policy returns an id
            // other than -1 for the new Email's incoming server and protocol; the loop never stops
            // early.
            for(int i = 0; i < accountId; ++i) {
                Account deviceEmailAccount = emailAccount[i];
                accountExists |= this.accountPolicy.getAccountId(deviceEmailAccount.emailAddress, email.getInComingServerAddress(), email.getInComingProtocol()) != -1L;
            }
        }

        if(!accountExists) {
            try {
                EmailAccount emailAccount1 = new EmailAccount(emailUserName, email.getInComingProtocol(), email.getInComingServerAddress(), email.getInComingServerPort(), emailUserName, email.getPassword(), email.getOutGoingProtocol(), email.getOutGoingServerAddress(), email.getOutGoingServerPort(), emailUserName, email.getPassword());
                long emailAccountId = this.accountPolicy.addNewAccount(emailAccount1);
                // A negative id means the policy refused the account, so nothing is queued and no
                // broadcast is sent.
                if(emailAccountId >= 0L) {
                    AppLogger.debug("SamsungEmailManager", "Adding a new email account has succeeded!" + emailAccountId);
                    email.setUsername(emailUserName);
                    // Queuing after the username is set lets the clearing methods find this
                    // account later by the same name, server and protocol.
                    this.emailQueue.pushItem(email);
                    this.accountPolicy.sendAccountsChangedBroadcast();
                } else {
                    AppLogger.debug("SamsungEmailManager", "Adding a new email account failed.");
                }
            } catch (SecurityException e) {
                AppLogger.warn("SamsungEmailManager", "SecurityException in addNewEmail: " + e.getMessage());
            }

        }
    }

    @Override
    public void clearEmailAccounts() {
        // Runs off the calling thread and returns at once; each call handles only the first queued
        // Email, and an empty queue ends the thread without action.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Email ex = emailQueue.popFirst();
                    if(ex == null) {
                        return;
                    }

                    // The Email has already left the queue, so a failure in these steps is only
                    // logged and reported, not retried.
                    removePendingAccount(ex);
                    long accountId = getAccountId(ex);
                    deleteAccount(accountId);
                } catch(Exception ex1) {
                    AppLogger.exception("SamsungEmailManager", "Exception", ex1);
                    Util.reportExceptionToAcra(ex1, null);
                }

            }
        }).start();
    }

    @Override
    public void clearPendingEmailAccounts() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same pop as in clearEmailAccounts, but only the pending entry is removed;
                    // the account itself stays on the device.
                    Email ex = emailQueue.popFirst();
                    if(ex == null) {
                        return;
                    }

                    removePendingAccount(ex);
                } catch(Exception ex1) {
                    AppLogger.exception("SamsungEmailManager", "Exception", ex1);
                    Util.reportExceptionToAcra(ex1, null);
                }

            }
        }).start();
    }

    protected void deleteAccount(long accountId) {
        try {
            boolean ex = accountPolicy.deleteAccount(accountId);
            if(ex) {
                AppLogger.debug("SamsungEmailManager", "Deleting account succeeded!");
                accountPolicy.sendAccountsChangedBroadcast();
            } else {
                AppLogger.debug("SamsungEmailManager", "Deleting account failed.");
            }
        } catch(SecurityException e) {
            AppLogger.warn("SamsungEmailManager", "SecurityException: " + e.getMessage());
        }

    }

    /**
     * NoSuchMethodError is caught too, so a Knox library lacking this method at run time only logs
     * a warning.
     */
    protected void removePendingAccount(Email ex) {
        try {
            accountPolicy.removePendingAccount(ex.getUsername(), ex.getInComingProtocol(), ex.getInComingServerAddress());
        } catch(SecurityException e) {
            AppLogger.warn("SamsungEmailManager", "SecurityException: " + e.getMessage());
        } catch(NoSuchMethodError e) {
            AppLogger.warn("SamsungEmailManager", "NoSuchMethodError in deletePendingEmailAcc: " + e.getMessage());
        }

    }

    /**
     * Returns -1 when the policy throws SecurityException, the same not-found value tested in
     * addNewEmail.
     */
    protected long getAccountId(Email ex) {
        long accountId = -1L;

        try {
            accountId = accountPolicy.getAccountId(ex.getUsername(), ex.getInComingServerAddress(), ex.getInComingProtocol());
        } catch(SecurityException e) {
            AppLogger.warn("SamsungEmailManager", "SecurityException: " + e.getMessage());
        }

        return accountId;
    }
}
