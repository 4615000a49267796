package com.lannomex.android.bormdm.app;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;

public class BorSecureMailService extends Service {

    private PreferenceStore settings;

    private final MailConfigProvider.MailCallback mailCallback = new MailConfigProvider.MailCallback() {

        @Override
        public String getMailUsername() {
            if (getPackageManager().checkSignatures(Binder.getCallingUid(), Process.myUid())
                    != PackageManager.SIGNATURE_MATCH) {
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
