package app.devicestate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lannomex.android.bormdm.app.AvailabilityChecker;
import com.lannomex.android.bormdm.app.PrefManager;

import java.util.List;

import app.queue.QueueStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import server.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ManagementServer server = new ManagementServer();
    private PrefManager prefs;

    @Before
    public void setUp() throws Exception {
        prefs = new PrefManager(app);
        prefs.setUserName("user" + System.nanoTime()); // the upload clients are kept per user, across tests
        prefs = new PrefManager(app);
        prefs.setJwtToken("jwt");
        org.robolectric.Shadows.shadowOf((android.app.admin.DevicePolicyManager) app.getSystemService(android.content.Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(new android.content.ComponentName(app, com.lannomex.android.bormdm.app.MdmDeviceAdmin.class));
        LogWriter.reset(app);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Runs the log send of the scheduled check and waits until the upload has been tried. */
    private ManagementServer.Received sendLogs(String answer) throws Exception {
        prefs.setServerUrl(server.answer("POST /deviceslogs", answer).start());
        new DeviceStateReporter(app).logState("battery", "{\"level\":42}");
        long now = System.currentTimeMillis();
        assertTrue(new AvailabilityChecker(app).sendLogsIfNeeded(app, now));
        for (int i = 0; i < 800 && prefs.getLastLogFileSendTime() != now; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        List<ManagementServer.Received> received = server.received();
        assertEquals(received.toString(), 1, received.size());
        return received.get(0);
    }

    @Test
    public void theLogIsPackedQueuedAndUploadedThenLeavesTheQueue() throws Exception {
        ManagementServer.Received upload = sendLogs("{\"status\":\"success\"}");
        assertEquals("/deviceslogs", upload.path);
        assertTrue(upload.body.contains("name=\"udid\""));
        assertTrue(upload.body.contains("lcbor.")); // the zip entry of the rotated log
        assertEquals(0, new QueueStore(app).logFileQueue(prefs.getUserName()).getItemCount());
        String[] left = LogWriter.getInstance(app).getLogDirectory().list((d, name) -> name.endsWith(".zip"));
        assertEquals(0, left.length);
    }

    @Test
    public void aRefusedUploadStaysQueuedForTheNextTry() throws Exception {
        sendLogs("{\"status\":\"fail\"}");
        assertEquals(1, new QueueStore(app).logFileQueue(prefs.getUserName()).getItemCount());
    }

    @Test
    public void noUploadIsDueBeforeTheSendIntervalHasPassed() throws Exception {
        prefs.setLastLogFileSendTime(System.currentTimeMillis() - 60000);
        assertTrue(!new AvailabilityChecker(app).sendLogsIfNeeded(app, System.currentTimeMillis()));
    }
}
