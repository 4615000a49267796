package location;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.os.Looper;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import command.PushMessageManager;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.ProcessCaches;
import server.ManagementServer;

/** Base of the location area's tests: the app, the server stand-in it is pointed at, pushes, fixes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentCase {
    protected final Application context = RuntimeEnvironment.getApplication();
    protected final ManagementServer server = new ManagementServer();

    @Before
    public void startServer() throws Exception {
        ProcessCaches.reset();
        new PrefManager(context).setServerUrl(server.start());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** A push as the command map dispatches it; the server accepts its result. */
    protected void push(String id, String type, String data) throws Exception {
        server.answer("PUT /devicescommands/" + id, "{\"status\":\"success\"}");
        new PushMessageManager(context).dispatchMessage(new PushMessage(id, type, new JSONObject(data)));
    }

    /** The data of the result sent for push {@code id}. */
    protected JSONObject result(String id) throws Exception {
        return new JSONObject(sentTo("/devicescommands/" + id).get(0).body).getJSONObject("data");
    }

    protected static Location fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper (and {@code tick}) until the server has {@code count} requests. */
    protected List<ManagementServer.Received> await(int count, Runnable tick) throws InterruptedException {
        for (int i = 0; i < 300 && server.received().size() < count; i++) {
            idle(0);
            if (tick != null) {
                tick.run();
            }
            Thread.sleep(20);
        }
        idle(0);
        return server.received();
    }

    protected List<ManagementServer.Received> sentTo(String pathPattern) {
        List<ManagementServer.Received> all = server.received();
        all.removeIf(r -> !r.path.matches(pathPattern));
        return all;
    }
}
