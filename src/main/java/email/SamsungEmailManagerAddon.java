/*
 * Variant of the Samsung email manager that reaches the email account policy by method name,
 * through a SamsungPolicy created for "getEmailAccountPolicy", instead of calling the policy
 * object directly. Each override first calls LoginServiceBinder.bind with the stored context. It
 * then invokes the named method and reads the result from the first value of the returned
 * MethodParameter. The inherited clearing threads call these overrides, so the pop, remove and
 * delete flow is unchanged.
 */
package email;

import android.content.Context;

import com.lannomex.android.bormdm.app.MethodParameter;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.management.email.Email;
import app.reflect.LoginServiceBinder;
import app.reflect.SamsungPolicy;

public class SamsungEmailManagerAddon extends SamsungEmailManager {

    private final SamsungPolicy policyInvoker;
    private final Context context;

    public SamsungEmailManagerAddon(Context context) {
        super(context);
        this.context = context;
        this.policyInvoker = new SamsungPolicy(context, "getEmailAccountPolicy");
    }

    @Override
    public void addNewEmail(Email email) {
        LoginServiceBinder.bind(this.context);
        String emailUserName = this.settings.getUserName();

        try {
            // Unlike the parent, the user name is used as stored, with no domain appended and no
            // check for an existing account.
            MethodParameter ex = this.policyInvoker.invokeMethod("addNewAccount", new Object[]{emailUserName, email.getInComingProtocol(), email.getInComingServerAddress(), email.getInComingServerPort(), emailUserName, email.getPassword(), email.getOutGoingProtocol(), email.getOutGoingServerAddress(), email.getOutGoingServerPort(), emailUserName, email.getPassword()});
            // A null result or an empty value array counts as failure (-1); otherwise the first
            // value must be a Long, or the cast throws ClassCastException, which is not caught
            // here.
            long emailAccountId = ex != null && ex.getValues().length > 0?((Long)ex.getValues()[0]).longValue():-1L;
            if(emailAccountId >= 0L) {
                AppLogger.debug("SamsungEmailManagerAddon", "Adding a new email account has succeeded!");
                email.setUsername(emailUserName);
                this.emailQueue.pushItem(email);
                this.policyInvoker.invokeMethod("sendAccountsChangedBroadcast", new Object[0]);
            } else {
                AppLogger.debug("SamsungEmailManagerAddon", "Adding a new email account failed.");
            }
        } catch (SecurityException e) {
            AppLogger.warn("SamsungEmailManagerAddon", "SecurityException in addNewEmail: " + e.getMessage());
        }
    }

    @Override
    protected void deleteAccount(long accountId) {
        LoginServiceBinder.bind(this.context);

        try {
            MethodParameter ex1 = this.policyInvoker.invokeMethod("deleteAccount", new Object[]{Long.valueOf(accountId)});
            // Same extraction as in addNewEmail: false when no value comes back, otherwise a
            // Boolean cast.
            boolean ex = ex1 != null && ex1.getValues().length > 0?((Boolean)ex1.getValues()[0]).booleanValue():false;
            if(ex) {
                AppLogger.debug("SamsungEmailManagerAddon", "Deleting account succeeded!");
                this.policyInvoker.invokeMethod("sendAccountsChangedBroadcast", new Object[0]);
            } else {
                AppLogger.debug("SamsungEmailManagerAddon", "Deleting account failed.");
            }
        } catch (SecurityException e) {
            AppLogger.warn("SamsungEmailManagerAddon", "SecurityException: " + e.getMessage());
        }

    }

    @Override
    protected void removePendingAccount(Email ex) {
        LoginServiceBinder.bind(this.context);

        try {
            this.policyInvoker.invokeMethod("removePendingAccount", new Object[]{ex.getUsername(), ex.getInComingProtocol(), ex.getInComingServerAddress()});
        } catch (SecurityException e) {
            AppLogger.warn("SamsungEmailManagerAddon", "SecurityException: " + e.getMessage());
        } catch (NoSuchMethodError e) {
            // Only these two are caught here; any other unchecked exception propagates, and in the
            // clearing threads it reaches their catch-all handler.
            AppLogger.warn("SamsungEmailManagerAddon", "NoSuchMethodError in deletePendingEmailAcc: " + e.getMessage());
        }

    }

    @Override
    protected long getAccountId(Email ex) {
        LoginServiceBinder.bind(this.context);
        long accountId = -1L;

        try {
            MethodParameter ex1 = this.policyInvoker.invokeMethod("getAccountId", new Object[]{ex.getUsername(), ex.getInComingServerAddress(), ex.getInComingProtocol()});
            // accountId stays -1 unless a value is returned.
            if(ex1 != null && ex1.getValues().length > 0) {
                Object result = ex1.getValues()[0];
                accountId = ((Long)result).longValue();
            }
        } catch (SecurityException e) {
            AppLogger.warn("SamsungEmailManagerAddon", "SecurityException: " + e.getMessage());
        }

        return accountId;
    }
}
