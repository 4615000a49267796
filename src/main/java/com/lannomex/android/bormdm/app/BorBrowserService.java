/*
 * Exposes a binder through which other apps read values from this one. getCurrentUrl returns the
 * stored JWT token, and only to callers that BorSecureLoginService accepts by calling uid.
 * getPageTitle returns the configured server URL.
 */
package com.lannomex.android.bormdm.app;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class BorBrowserService extends Service {
    private PrefManager helper;
    private final IBrowserService.BrowserServiceStub binder = new IBrowserService.BrowserServiceStub() {
        @Override
        public String getCurrentUrl() {
            // The trust check uses the uid of the process making the binder call; it runs before
            // any stored value is read.
            if (!BorSecureLoginService.isCallerTrusted(BorBrowserService.this, Binder.getCallingUid())) {
                throw new SecurityException("Caller not allowed");
            }
            // The PrefManager is created on first use and then reused for later calls.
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
