package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.PrefManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.ManagementServer;
import server.TimeServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionHealthCheckerTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private TimeServer timeServer;

    private void serveTime(long millis) throws Exception {
        timeServer = new TimeServer(millis);
        System.setProperty("bormdm.ntp.server", timeServer.address());
    }

    @After
    public void tearDown() {
        System.clearProperty("bormdm.ntp.server");
        timeServer.stop();
    }

    @Test
    public void theNetworkTimeComesFromTheTimeServerAndIsCheckedAgainstTheClock() throws Exception {
        long serverTime = System.currentTimeMillis() + 3 * DAY;
        serveTime(serverTime);
        NetworkTimeClient client = new NetworkTimeClient();

        long ntp = client.getNtpTimeMillis();

        assertEquals(1, timeServer.requests());
        assertTrue(Math.abs(ntp - serverTime) < 2000);
        assertFalse(client.isTimeValid(ntp));
        assertTrue(client.isTimeValid(System.currentTimeMillis() + DAY - 60000));
        assertTrue(client.isTimeValid(-1L));
        assertTrue(new AndroidHelper(context).checkAndSetDate());
    }

    @Test
    public void theHealthCheckReportsTheServerReachableAndAWrongDateFirst() throws Exception {
        ManagementServer server = new ManagementServer().answer("GET /", "{}");
        new PrefManager(context).setServerUrl(server.start() + "/");
        final ConnectionStatus[] result = new ConnectionStatus[1];
        final boolean[] forced = new boolean[1];
        ConnectionHealthChecker.HealthCallback callback = (status, isForced) -> {
            result[0] = status;
            forced[0] = isForced;
        };

        serveTime(System.currentTimeMillis());
        new ConnectionHealthChecker(context, callback).runHealthCheck(true);
        waitFor(result);
        assertEquals(2, ConnectionStatus.getStatus());
        assertTrue(forced[0]);

        timeServer.stop();
        serveTime(System.currentTimeMillis() - 2 * DAY);
        result[0] = null;
        new ConnectionHealthChecker(context, callback).runHealthCheck(false);
        waitFor(result);
        assertEquals(4, ConnectionStatus.getStatus());
        assertEquals(2, server.received().size());
        server.stop();
    }

    private static void waitFor(Object[] result) throws InterruptedException {
        for (int i = 0; i < 800 && result[0] == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }
}
