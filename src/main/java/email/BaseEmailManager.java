/*
 * Fallback email manager for devices without a supported management API. The two clearing methods
 * only log a verbose message. Adding an account or changing the account-addition rule throws
 * NotSupportedException.
 */
package email;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.email.Email;

/**
 * Generic device email management. Not supported for all android devices.
 */
public class BaseEmailManager {

    public void clearEmailAccounts() {
        AppLogger.verbose("EmailManager", "clearEmailAcc is not supported for this device");
    }

    public void clearPendingEmailAccounts() {
        AppLogger.verbose("EmailManager", "clearPendingEmailAcc is not supported for this device");
    }

    /**
     * Subclasses override this, so callers holding the base type must handle the exception.
     */
    public void addNewEmail(Email email) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean allowAccountAddition(boolean flag) throws NotSupportedException {
        throw new NotSupportedException();
    }
}
