package com.lannomex.android.bormdm.app;

import android.accounts.Account;
import android.content.Intent;
import android.os.PersistableBundle;

/**
 * Reads and writes the data that travels through provisioning: the account to migrate into a new
 * work profile (an Account extra of the launching intent), and the admin extras bundle that comes
 * back after provisioning (account name, automatic start, QR-code enrollment data).
 */
public final class SetupWizardHelper {

    /** Intent extra (an {@link Account}) naming the account to move into the work profile. */
    public static final String EXTRA_MIGRATION_ACCOUNT = "migration_account";

    /** Admin extras keys (string values). */
    public static final String KEY_ACCOUNT_NAME = "account_name";
    public static final String KEY_AUTOMATIC_START = "automatic_start";
    public static final String KEY_SERVER_URL = "server_url";
    public static final String KEY_QR_CODE = "qr_code";
    public static final String KEY_NO_USER_TOKEN = "no_user_token";

    private SetupWizardHelper() {
    }

    public static boolean isMigrationIntent(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_MIGRATION_ACCOUNT);
    }

    public static Account getMigrationAccount(Intent intent) {
        return intent == null ? null : (Account) intent.getParcelableExtra(EXTRA_MIGRATION_ACCOUNT);
    }

    /**
     * Moves the migration account's name into the admin extras, so the provisioned profile gets
     * it back, and removes it from the intent so it is used once.
     */
    public static void consumeMigrationData(Intent intent, PersistableBundle extras) {
        Account account = getMigrationAccount(intent);
        if (account != null && extras != null) {
            extras.putString(KEY_ACCOUNT_NAME, account.name);
        }
        if (intent != null) {
            intent.removeExtra(EXTRA_MIGRATION_ACCOUNT);
        }
    }

    public static boolean isAccountRequested(PersistableBundle extras) {
        return extras != null && extras.getString(KEY_ACCOUNT_NAME) != null;
    }

    public static String getAccountName(PersistableBundle extras) {
        return extras == null ? null : extras.getString(KEY_ACCOUNT_NAME);
    }

    /**
     * Enrollment starts on its own when the extras ask for it, or when they carry QR-code
     * enrollment data.
     */
    public static boolean isAutomaticStartRequested(PersistableBundle extras) {
        if (extras == null) {
            return false;
        }
        return Boolean.parseBoolean(extras.getString(KEY_AUTOMATIC_START))
                || (extras.getString(KEY_SERVER_URL) != null && extras.getString(KEY_QR_CODE) != null);
    }
}
