package app.beacon;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.d_2;

/**
 * Called with a beacon and the response data for it.
 */
public interface BeaconDataCallback
   {
       void onDataReceived(Beacon beacon, d_2 dataProviderResponse);
   }
