package com.lannomex.android.bormdm.app;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;

public class BorBrowserService extends Service {
    private PrefManager helper;
    private final IBrowserService.BrowserServiceStub binder = new IBrowserService.BrowserServiceStub() {
        @Override
        public String getCurrentUrl() {
            if (getPackageManager().checkSignatures(Process.myUid(), Binder.getCallingUid())
                    != PackageManager.SIGNATURE_MATCH) {
                throw new SecurityException("Caller not allowed");
            }
            if (helper == null) {
                helper = new PrefManager(getApplicationContext());
            }
            return helper.getJwtToken();
        }

        @Override
        public String getPageTitle() {
            return Util.getServerUrl(getApplicationContext());
        }
    };

    /**
     * Returns the binder of the browser service interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
