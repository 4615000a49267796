package com.lannomex.android.bormdm.app.policy.violation;

import static app.policy2.PolicyManagerTest.deviceOwner;
import static app.policy2.PolicyManagerTest.newProcess;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.activities.PolicyActivity;
import com.lannomex.android.bormdm.app.activities.PolicyDetailsActivity;
import com.lannomex.android.bormdm.app.policy.Policy;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.policy2.PolicyManager;
import server.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class ViolationManagerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ManagementServer server = new ManagementServer();

    private static final String VIOLATION = "{\"_id\":\"v1\",\"name\":\"Admin off\",\"causes\":{\"adminDeactivation\":true},"
            + "\"serverIsNotifiedBy\":{\"post\":true},\"actions\":{}}";

    @Before
    public void setUp() throws Exception {
        deviceOwner(ctx);
        server.answer("PUT /devices/violations", "{\"status\":\"success\"}");
        newProcess();
        new PrefManager(ctx).setServerUrl(server.start());
        new PrefManager(ctx).setLockedOutDevice(false);
        new PolicyManager(ctx).clearPolicies();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private static Policy violationPolicy(String id, String criterion) throws Exception {
        return new Policy(new JSONObject("{\"_id\":\"" + id + "\",\"name\":\"V " + id + "\",\"criteria\":[" + criterion
                + "],\"restrictions\":[{\"feature\":\"violations\",\"arrayValue\":[" + JSONObject.quote(VIOLATION) + "]}]}"),
                "profile", 1);
    }

    private int alarms() throws Exception {
        return alarms("adminDeactivation");
    }

    private int alarms(String cause) throws Exception {
        int count = 0;
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            for (ManagementServer.Received r : server.takeNew()) {
                if (r.path.equals("/devices/violations") && r.body.contains(cause)) count++;
            }
            Thread.sleep(50);
        }
        return count;
    }

    /** Job 3: a broken restriction of a policy in force raises an alarm at the server; the screens list it. */
    @Test
    public void violationReachesServerAndScreens() throws Exception {
        PolicyManager pm = new PolicyManager(ctx);
        pm.addPolicy(violationPolicy("now", "{\"date\":{\"allDay\":true,\"repeat\":{\"dailyRepeat\":true}}}"));
        pm.reportViolation("adminDeactivation", "");
        assertEquals(1, alarms());

        PolicyActivity list = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        ListView rows = list.findViewById(android.R.id.list);
        assertEquals(2, rows.getAdapter().getCount()); // header + the policy
        rows.performItemClick(null, 1, 0);
        Intent details = Shadows.shadowOf(list).getNextStartedActivity();
        PolicyDetailsActivity detail = Robolectric.buildActivity(PolicyDetailsActivity.class, details).setup().get();
        ListView drows = detail.findViewById(android.R.id.list);
        drows.performItemClick(null, 1, 0); // the violations feature opens its list
        assertEquals("Admin off", drows.getAdapter().getItem(0));
    }

    /** A policy whose date restriction is not in force raises nothing. */
    @Test
    public void policyOutOfDateRaisesNothing() throws Exception {
        new PolicyManager(ctx).addPolicy(violationPolicy("past",
                "{\"date\":{\"allDay\":true,\"repeat\":{\"noRepeat\":{\"startDate\":\"2001-01-01\",\"endDate\":\"2001-01-02\"}}}}"));
        new PolicyManager(ctx).reportViolation("adminDeactivation", "");
        assertEquals(0, alarms());
    }

    /** A location restriction holds only at its place: away from it nothing is raised, at it the alarm goes. */
    @Test
    public void locationDecidesViolation() throws Exception {
        PolicyManager pm = new PolicyManager(ctx);
        pm.addPolicy(violationPolicy("office", "{\"locationId\":{\"latitude\":41.0,\"longitude\":29.0,"
                + "\"radius\":500,\"locationName\":\"Office\"}}"));
        PolicyManager.setLocation(at(40.0, 29.0));
        pm.reportViolation("adminDeactivation", "");
        assertEquals(0, alarms());
        PolicyManager.setLocation(at(41.0001, 29.0));
        pm.reportViolation("adminDeactivation", "");
        assertEquals(1, alarms());
    }

    private static android.location.Location at(double lat, double lon) {
        android.location.Location l = new android.location.Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** A usage limit: SMS under the quota raise nothing, over the quota the applied policies raise the alarm. */
    @Test
    public void smsOverQuotaRaisesViolation() throws Exception {
        String limit = "{\"_id\":\"v2\",\"name\":\"SMS\",\"causes\":{\"smsLimitExceeding\":{\"value\":true,"
                + "\"data\":{\"quota\":2,\"quotaLimitPercent\":100,\"billingDate\":1}}},\"serverIsNotifiedBy\":{\"post\":true}}";
        PolicyManager pm = new PolicyManager(ctx);
        pm.addPolicy(new Policy(new JSONObject("{\"_id\":\"s1\",\"name\":\"S\",\"criteria\":[],\"restrictions\":"
                + "[{\"feature\":\"violations\",\"arrayValue\":[" + JSONObject.quote(limit) + "]}]}"), "profile", 1));
        assertEquals(0, alarms("smsLimitExceeding"));
        stats.SmsStatsDatabase sms = new stats.SmsStatsDatabase(ctx);
        for (int i = 0; i < 3; i++) sms.addSms(new PrefManager(ctx).getUserName(), "+100" + i, System.currentTimeMillis());
        pm.applyPolicies(false);
        assertEquals(1, alarms("smsLimitExceeding"));
    }
}
