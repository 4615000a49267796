package app.alririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lannomex.android.bormdm.app.PreferenceStore;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import location.Harness;
import server.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class AlriRioReporterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ManagementServer server;
    private PreferenceStore prefs;

    @Before
    public void setUp() throws Exception {
        server = Harness.server(context);
        prefs = new PreferenceStore(context);
        prefs.setJwtToken("token");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private List<ManagementServer.Received> statusReports() {
        List<ManagementServer.Received> all = server.received();
        all.removeIf(r -> !r.path.matches("/devices/.*/status"));
        return all;
    }

    @Test
    public void aRootedDeviceIsReportedOnceTheServerAccepts() throws Exception {
        prefs.setRootStatus(true);
        prefs.setRootReason("su binary found");
        AlriRioReporter reporter = new AlriRioReporter(context);
        String path = "/devices/" + new com.lannomex.android.bormdm.app.AdminTimestampStore(context).getDeviceSerial() + "/status";
        server.answer("PUT " + path, "{\"status\":\"success\"}");
        assertTrue(reporter.check());
        Harness.await(server, 1, null);
        for (int i = 0; i < 100 && !prefs.isRootStatusSend(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<ManagementServer.Received> sent = statusReports();
        assertEquals(1, sent.size());
        assertEquals("PUT", sent.get(0).method);
        JSONObject body = new JSONObject(sent.get(0).body);
        assertEquals("rooted", body.getString("status"));
        assertEquals("su binary found", body.getString("reason"));
        assertTrue(server.received().toString(), prefs.isRootStatusSend());
        assertFalse(reporter.check());
    }

    @Test
    public void anUnrootedDeviceOrOneWithoutTokenSendsNothing() throws Exception {
        assertFalse(new AlriRioReporter(context).check());
        prefs.setRootStatus(true);
        prefs.setJwtToken(null);
        assertFalse(new AlriRioReporter(context).check());
        Harness.await(server, 1, null);
        assertTrue(statusReports().isEmpty());
    }
}
