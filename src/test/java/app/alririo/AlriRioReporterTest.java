package app.alririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import com.lannomex.android.bormdm.app.AvailabilityChecker;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PreferenceStore;

import app.devicepolicy.DeviceManager;

import org.json.JSONObject;
import org.junit.Test;

import location.AgentCase;

public class AlriRioReporterTest extends AgentCase {
    private final PreferenceStore prefs = new PreferenceStore(context);

    @Test
    public void aRootedDeviceIsReportedOnceTheServerAccepts() throws Exception {
        prefs.setJwtToken("token");
        prefs.setRootStatus(true);
        prefs.setRootReason("su binary found");
        server.answer("PUT /devices/" + new com.lannomex.android.bormdm.app.AdminTimestampStore(context).getDeviceSerial()
                + "/status", "{\"status\":\"success\"}");
        AlriRioReporter reporter = new AlriRioReporter(context);
        assertTrue(reporter.check());
        await(1, null);
        for (int i = 0; i < 400 && !prefs.isRootStatusSend(); i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertEquals(1, sentTo("/devices/.*/status").size());
        JSONObject body = new JSONObject(sentTo("/devices/.*/status").get(0).body);
        assertEquals("rooted", body.getString("status"));
        assertEquals("su binary found", body.getString("reason"));
        assertTrue(prefs.isRootStatusSend());
        assertFalse(reporter.check());
    }

    @Test
    public void anUnrootedDeviceOrOneWithoutTokenSendsNothing() throws Exception {
        prefs.setJwtToken("token");
        assertFalse(new AlriRioReporter(context).check());
        prefs.setRootStatus(true);
        prefs.setJwtToken(null);
        assertFalse(new AlriRioReporter(context).check());
        await(1, null);
        assertTrue(sentTo("/devices/.*/status").isEmpty());
    }

    /** The periodic check finds the root status (su on the path) and the report sends what it found. */
    @Test
    public void thePeriodicCheckDeterminesTheRootStatusAndReportsIt() throws Exception {
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(context, MdmDeviceAdmin.class));
        prefs.setJwtToken("token");
        server.answer("PUT /devices/*/status", "{\"status\":\"success\"}");
        RootStatus device = new DeviceManager(context).getRootStatus();
        new AvailabilityChecker(context).runAllChecks(context, System.currentTimeMillis());
        assertEquals(device.isRooted(), prefs.isRootStatus());
        assertEquals(device.getDetail(), prefs.getRootReason());
        await(device.isRooted() ? 1 : 0, null);
        Thread.sleep(500);
        assertEquals(device.isRooted() ? 1 : 0, sentTo("/devices/.*/status").size());
        if (device.isRooted()) {
            assertEquals(device.getDetail(), new JSONObject(sentTo("/devices/.*/status").get(0).body).getString("reason"));
        }
    }
}
