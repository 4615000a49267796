package location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.location.GenericLocationReceiver;

/**
 * Location tracking through the agent's log: collecting asks for a fix, and each fix is recorded as
 * a line of the log that is uploaded to the server.
 */
public class DebugLogCollector {
    static final String EXTRA_REPORT = "EXTRA_REPORT";

    private final Context context;

    public DebugLogCollector(Context context) {
        this.context = context;
    }

    /** Asks for a fix; once it is recorded the logs are sent. */
    public void collect() {
        Bundle extras = new Bundle();
        extras.putBoolean(EXTRA_REPORT, true);
        collectWithExtras(extras);
    }

    public void collectWithExtras(Bundle extras) {
        new LocationRequester(context).requestLocation(extras, GenericLocationReceiver.class);
    }

    public void recordLocation(Location location) {
        if (location == null) {
            AppLogger.info("LocationTrack", "no location available");
            return;
        }
        AppLogger.info("LocationTrack", "lat=" + location.getLatitude() + " lon=" + location.getLongitude()
                + " accuracy=" + location.getAccuracy() + " provider=" + location.getProvider()
                + " time=" + location.getTime());
    }

    public void addLocation(Location location) {
        recordLocation(location);
    }
}
