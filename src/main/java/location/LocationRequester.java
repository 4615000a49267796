package location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lannomex.android.bormdm.app.location.LocationPoller;
import com.lannomex.android.bormdm.app.location.LocationPollerService;

/**
 * Asks for one location fix: the poller gets it in the background and broadcasts it, with the
 * given extras, to the target receiver.
 */
public class LocationRequester {

    private final Context context;

    public LocationRequester(Context context) {
        this.context = context;
    }

    public void requestLocation(Bundle extras, Class<? extends BroadcastReceiver> target) {
        Intent targetIntent = new Intent(context, target);
        if (extras != null) {
            targetIntent.putExtras(extras);
        }
        Intent poll = new Intent(context, LocationPoller.class);
        poll.putExtra(LocationPollerService.EXTRA_TARGET, targetIntent);
        context.sendBroadcast(poll);
    }
}
