/*
 * A bound service whose binder hands the stored JWT token to same-signature callers through
 * getMailUsername. getServerUrl returns the server URL without any caller check.
 */
package com.lannomex.android.bormdm.app;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class BorSecureMailService extends Service {

    private PreferenceStore settings;

    private final MailConfigProvider.MailCallback mailCallback = new MailConfigProvider.MailCallback() {

        @Override
        public String getMailUsername() {
            // Uses the signature check from BorSecureLoginService. A rejected caller gets null,
            // and PreferenceStore is created lazily on the first call that passes the check.
            if (!BorSecureLoginService.isCallerTrusted(BorSecureMailService.this, Binder.getCallingUid())) {
                AppLogger.error("BorSecureMailService", "Caller is not allowed!");
                return null;
            }
            if (settings == null) settings = new PreferenceStore(getApplicationContext());
            return settings.getJwtToken();
        }

        @Override
        public String getServerUrl() {
            return Util.getServerUrl(getApplicationContext());
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        return mailCallback;
    }

}
