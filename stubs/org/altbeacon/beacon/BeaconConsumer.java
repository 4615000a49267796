/*
 * Stand-in for AltBeacon's BeaconConsumer (the library is not served): onBeaconServiceConnect() once
 * the beacon service is ready.
 */
package org.altbeacon.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface BeaconConsumer {
    void onBeaconServiceConnect();

    void unbindService(ServiceConnection connection);

    boolean bindService(Intent intent, ServiceConnection connection, int flags);

    Context getApplicationContext();
}
