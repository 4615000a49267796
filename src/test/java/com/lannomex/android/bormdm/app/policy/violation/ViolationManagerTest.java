package com.lannomex.android.bormdm.app.policy.violation;

import static app.policy2.PolicyManagerTest.deviceOwner;
import static app.policy2.PolicyManagerTest.newProcess;
import static org.junit.Assert.*;

import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Process;
import android.provider.CallLog;
import android.provider.Telephony;
import android.widget.ListView;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.activities.DummyAlertDialogActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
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

    /** A second alert while the first is shown replaces it; the alert screen stays open. */
    @Test
    public void aSecondViolationAlertReplacesTheShownOne() throws Exception {
        Intent first = new Intent(ctx, DummyAlertDialogActivity.class).putExtra("type", 1).putExtra("violationType", "sim");
        ActivityController<DummyAlertDialogActivity> alert = Robolectric.buildActivity(DummyAlertDialogActivity.class, first).setup();
        alert.newIntent(new Intent(first).putExtra("violationType", "root"));
        ShadowLooper.idleMainLooper();
        assertFalse(alert.get().isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** The lock action of a violation locks the device. */
    @Test
    public void lockActionLocksTheDevice() throws Exception {
        Shadows.shadowOf(ctx.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), ctx.getPackageName(), AppOpsManager.MODE_ALLOWED);
        new ViolationManager(ctx).applyDeviceActions(new JSONObject("{\"lockTheDevice\":true}"), "sim", new JSONObject(), "p1");
        assertTrue(new PrefManager(ctx).isLockedOutDevice());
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

    /** Stand-in for the device's call log and SMS store (an instance for each): keeps the rows written to it in SQLite. */
    public static class DeviceStore extends ContentProvider {
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE store (_id INTEGER PRIMARY KEY, number TEXT, address TEXT, body TEXT,"
                    + " duration INTEGER, date INTEGER, type INTEGER)");
            return true;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("store", null, values));
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query("store", projection, selection, args, null, null, sort);
        }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }

        /** The phone app ends an outgoing call: Android writes it into the call log, dated now. */
        public static void call(Context context, String number, long minutes) {
            ContentValues call = new ContentValues();
            call.put(CallLog.Calls.NUMBER, number);
            call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
            call.put(CallLog.Calls.DURATION, minutes * 60);
            call.put(CallLog.Calls.DATE, System.currentTimeMillis());
            context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        }

        /** The SMS app sends a text: Android writes it into the SMS store, dated now. */
        public static void sms(Context context, String number, String text) {
            ContentValues sms = new ContentValues();
            sms.put(Telephony.Sms.ADDRESS, number);
            sms.put(Telephony.Sms.BODY, text);
            sms.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT);
            sms.put(Telephony.Sms.DATE, System.currentTimeMillis());
            context.getContentResolver().insert(Telephony.Sms.CONTENT_URI, sms);
        }
    }

    /** Usage limits: calls and texts in the device's stores under the quota raise nothing, over it the applied policies raise the alarms (billed from today: what was done since midnight counts). */
    @Test
    public void callsAndSmsOverQuotaRaiseViolations() throws Exception {
        Robolectric.setupContentProvider(DeviceStore.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(DeviceStore.class, Telephony.Sms.CONTENT_URI.getAuthority());
        int today = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH); // the period starts at today's midnight
        String limit = "{\"_id\":\"v2\",\"name\":\"Usage\",\"causes\":{\"callLimitExceeding\":{\"value\":true,"
                + "\"data\":{\"quota\":10,\"quotaLimitPercent\":100,\"billingDate\":" + today + "}},\"smsLimitExceeding\":{\"value\":true,"
                + "\"data\":{\"quota\":2,\"quotaLimitPercent\":100,\"billingDate\":" + today + "}}},\"serverIsNotifiedBy\":{\"post\":true}}";
        DeviceStore.call(ctx, "+4930111", 4);
        PolicyManager pm = new PolicyManager(ctx);
        pm.addPolicy(new Policy(new JSONObject("{\"_id\":\"s1\",\"name\":\"S\",\"criteria\":[],\"restrictions\":"
                + "[{\"feature\":\"violations\",\"arrayValue\":[" + JSONObject.quote(limit) + "]}]}"), "profile", 1));
        assertEquals(0, alarms("LimitExceeding"));
        DeviceStore.call(ctx, "+4930222", 7);
        pm.applyPolicies(false);
        assertEquals(1, alarms("callLimitExceeding"));
        for (int i = 0; i < 3; i++) DeviceStore.sms(ctx, "+100" + i, "hi");
        pm.applyPolicies(false);
        assertEquals(1, alarms("smsLimitExceeding"));
    }
}
