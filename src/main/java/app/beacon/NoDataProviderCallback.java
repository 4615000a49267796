/*
 * Each onDataReceived call ignores the beacon and notifier and posts one task to a Handler bound
 * to the calling thread.
 */
package app.beacon;

import android.os.Handler;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.client.DataProviderException;
import org.altbeacon.beacon.BeaconDataNotifier;

public class NoDataProviderCallback implements BeaconDataCallback {

       @Override
       public void onDataReceived(final Beacon beacon, final BeaconDataNotifier notifier) {
           // The no-argument Handler binds to the calling thread's Looper, so this method must be
           // called on a thread that has one.
           Handler handler = new Handler();
           handler.post(new Runnable() {
               @Override
               public void run() {
                   new DataProviderException("You need to configure a beacon data service to use this feature.");
                   // The exception is not delivered; throwing null raises a NullPointerException.
                   throw null;
               }
           });
       }
   }
