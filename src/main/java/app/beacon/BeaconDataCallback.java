/*
 * Callback contract for delivering a beacon's data together with a notifier.
 */
package app.beacon;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconDataNotifier;

public interface BeaconDataCallback
   {
       void onDataReceived(Beacon beacon, BeaconDataNotifier notifier);
   }
