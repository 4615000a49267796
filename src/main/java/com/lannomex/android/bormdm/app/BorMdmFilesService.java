/*
 * Exposes a binder through which other apps read values from this one, gated on the files feature
 * being enabled in preferences. getPrimaryFilesPath returns the stored JWT token, and
 * getSecondaryFilesPath returns the server URL. Both methods and isFilesEnabled share one lazily
 * created PrefManager. Failures are logged and answered with null rather than thrown.
 */
package com.lannomex.android.bormdm.app;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public class BorMdmFilesService extends Service {
    private PrefManager helper;
    private final IBorMdmFilesService.BorMdmFilesServiceStub binder = new IBorMdmFilesService.BorMdmFilesServiceStub() {
        @Override
        public String getPrimaryFilesPath() throws RemoteException {
            if (helper == null) {
                helper = new PrefManager(getApplicationContext());
            }

            // The feature check comes before the caller check, so a disabled feature returns null
            // without evaluating the caller's uid.
            if (!isFilesEnabled()) {
                AppLogger.error("BorMdmFilesService", "Files is not enabled!");
                return null;
            }

            // The caller is vetted by the uid of the calling process; untrusted callers get null,
            // not a SecurityException.
            if (!BorSecureLoginService.isCallerTrusted(BorMdmFilesService.this, Binder.getCallingUid())) {
                AppLogger.error("BorMdmFilesService", "Caller is not allowed!");
                return null;
            }

            return helper.getJwtToken();
        }

        @Override
        public String getSecondaryFilesPath() throws RemoteException {
            // Only the feature flag is checked here, and isFilesEnabled creates the PrefManager if
            // this is the first call.
            if (!isFilesEnabled()) {
                AppLogger.error("BorMdmFilesService", "Files is not enabled!");
                return null;
            }

            return Util.getServerUrl(getApplicationContext());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private boolean isFilesEnabled() {
        if (helper == null)
            helper = new PrefManager(getApplicationContext());
        return helper.isFilesEnabled();
    }
}
