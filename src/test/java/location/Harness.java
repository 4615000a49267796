package location;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.lannomex.android.bormdm.app.PrefManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import app.push.PushResultClient;
import server.ManagementServer;

/** Test support for the location area: the server stand-in, fixes, and waiting for requests. */
public final class Harness {
    private Harness() {
    }

    /**
     * Starts the server stand-in and points the agent at it. The push-result clients are kept per
     * user in a static map, which outlives one test's application, so it is emptied first.
     */
    public static ManagementServer server(Context context) throws Exception {
        Field instances = PushResultClient.class.getDeclaredField("instances");
        instances.setAccessible(true);
        instances.set(null, new HashMap<String, PushResultClient>());
        ManagementServer server = new ManagementServer();
        server.answer("/devicescommands", "{\"status\":\"success\"}");
        new PrefManager(context).setServerUrl(server.start());
        return server;
    }

    public static Location fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Runs the main looper (and {@code tick}) until the server has {@code count} requests. */
    public static List<ManagementServer.Received> await(ManagementServer server, int count, Runnable tick)
            throws InterruptedException {
        for (int i = 0; i < 300 && server.received().size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (tick != null) {
                tick.run();
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return server.received();
    }
}
