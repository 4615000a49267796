package app.network;

import android.content.Context;

/**
 * The connection health check under the name the sync uses: sync runs the check, and the listener
 * gets its result.
 */
public class CertificateSync extends ConnectionHealthChecker {

    public interface SyncListener extends HealthCallback {
    }

    public CertificateSync(Context context, SyncListener listener) {
        super(context, listener);
    }

    public void sync(boolean forceRefresh) {
        runHealthCheck(forceRefresh);
    }
}
