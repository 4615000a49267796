/*
 * Stand-in for AltBeacon's BeaconConsumer (the library is not served; its published build calls these
 * members by the short names below): b() once the beacon service is ready, a() to unbind,
 * c() to bind, d() for the consumer's context.
 */
package org.altbeacon.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface BeaconConsumer {
    void b();

    void a(ServiceConnection connection);

    boolean c(Intent intent, ServiceConnection connection, int flags);

    Context d();
}
