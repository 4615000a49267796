package location;

import android.location.Location;
import android.os.Bundle;

import com.lannomex.android.bormdm.app.location.LocationPollerService;

/**
 * Reads the extras of a location poller broadcast: the fix, or when none came, the last known
 * location; and the extras of the request.
 */
public class LocationIntentParser {

    private final Bundle extras;

    public LocationIntentParser(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getExtras() {
        return extras;
    }

    /** The fix, else the last known location, else null. */
    public Location getLocation() {
        if (extras == null) {
            return null;
        }
        Location location = extras.getParcelable(LocationPollerService.EXTRA_LOCATION);
        return location != null ? location : (Location) extras.getParcelable(LocationPollerService.EXTRA_LASTKNOWN);
    }

    public Location getLocationData() {
        return getLocation();
    }

    /** Whether the request asked for the logs to be sent once the location is recorded. */
    public boolean isReportEnabled() {
        return extras != null && extras.getBoolean(DebugLogCollector.EXTRA_REPORT, false);
    }
}
