package com.lannomex.android.bormdm.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.lannomex.android.bormdm.app.AvailabilityCheckReceiver;
import com.lannomex.android.bormdm.app.AvailabilityChecker;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PrefManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.devicestate.LogWriter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class AvailabilityCheckerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ManagementServer server = new ManagementServer();
    private PrefManager prefs;

    @Before
    public void setUp() throws Exception {
        awaitAppStart();
        LogWriter.reset(app); // the writer is a singleton: one of the test's own files
        prefs = new PrefManager(app);
        prefs.setServerUrl(server.answer("POST /livetracking", "{}").start());
        prefs.setEnrollSuccess(true);
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(new ComponentName(app, MdmDeviceAdmin.class));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(41.01);
        location.setLongitude(28.97);
        location.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        prefs.setPeriodicLocationPeriod(15);
        prefs.setContactUploadInterval(60);
        prefs.setLogIndoorPeriod(15); // the periodic Wi-Fi scan
        prefs.setLastLogFileSendTime(System.currentTimeMillis()); // the log stays on the device here
    }

    /** The app applies its policies on a thread of its own at start; they would reset the settings set here. */
    static void awaitAppStart() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement element : thread.getStackTrace()) {
                if (element.getClassName().startsWith("com.lannomex.android.bormdm.app.BorSecureApp")) {
                    thread.join(30000);
                    break;
                }
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** The agent's log, its current file and the ones rotated before it. */
    private String log() throws Exception {
        StringBuilder log = new StringBuilder();
        for (File file : LogWriter.getInstance(app).getLogDirectory().listFiles((d, name) -> name.startsWith("lcbor."))) {
            log.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        return log.toString();
    }

    private Intent started(Class<?> service) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    private void runScheduledCheck() throws Exception {
        started(Void.class);
        // the alarm's intent, as the app made it when it set the alarm, fires the receiver
        Context context = com.lannomex.android.bormdm.app.Util.getDeviceProtectedContext(app);
        com.lannomex.android.bormdm.app.Util.resetAvailabilityChecker(context); // its flag outlives a test's app
        android.app.PendingIntent alarm = android.app.PendingIntent.getBroadcast(context, 0,
                new Intent(context, AvailabilityCheckReceiver.class),
                android.app.PendingIntent.FLAG_NO_CREATE | android.app.PendingIntent.FLAG_MUTABLE);
        alarm.send();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent started = started(AvailabilityCheckerService.class);
        org.junit.Assert.assertNotNull("the receiver starts the check", started);
        Robolectric.buildService(AvailabilityCheckerService.class, started).create().get().onHandleWork(started);
    }

    @Test
    public void theAlarmRunsEveryDueTaskAndStoresItsTime() throws Exception {
        runScheduledCheck();
        long now = System.currentTimeMillis();
        assertTrue(now - prefs.getLastDiagnosticTime() < 60000);
        assertTrue(now - prefs.getLastDailyTaskTime() < 60000);
        assertTrue(now - prefs.getLastLocationUploadTime() < 60000);
        assertTrue(now - prefs.getLastContactUploadTime() < 60000);
        String log = log();
        for (String type : new String[]{"cpu", "battery", "sim_info", "installed_apps", "device_state", "location"}) {
            assertTrue(type, log.contains("\"type\":\"" + type + "\""));
        }
        assertTrue(server.received().toString(), server.received().toString().contains("/livetracking"));
        assertTrue(now - prefs.getLastPinResetTime() < 60000);
        // the scan's results, as the system broadcasts them, are logged
        android.net.wifi.ScanResult network = new android.net.wifi.ScanResult();
        network.SSID = "office";
        shadowOf((android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE))
                .setScanResults(java.util.Collections.singletonList(network));
        app.sendBroadcast(new Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(log().contains("\"ssid\":\"office\""));
        Intent contacts = started(ContactService.class);
        assertEquals("start_backup_contacts", contacts.getAction());
    }

    @Test
    public void aTaskWhoseIntervalHasNotPassedIsSkipped() throws Exception {
        long recent = System.currentTimeMillis() - 60000;
        prefs.setLastDiagnosticTime(recent);
        prefs.setLastDailyTaskTime(recent);
        prefs.setLastLocationUploadTime(recent);
        prefs.setLastContactUploadTime(recent);
        runScheduledCheck();
        assertEquals(recent, prefs.getLastDiagnosticTime());
        assertEquals(recent, prefs.getLastDailyTaskTime());
        assertEquals(recent, prefs.getLastLocationUploadTime());
        assertEquals(recent, prefs.getLastContactUploadTime());
        assertFalse(log().contains("\"type\":\"battery\""));
        assertFalse(server.received().toString().contains("/livetracking"));
    }

    @Test
    public void ramIsReportedOnAChangeOfMoreThanFiveAboveTheThresholdOrOnFallingBelowIt() throws Exception {
        prefs.setRamThreshold(80);
        prefs.setLastRamUsage(50f);
        AvailabilityChecker checker = new AvailabilityChecker(app);
        checker.checkRamUsage(app, 90f);
        checker.checkRamUsage(app, 93f); // a change of 3: no report
        assertEquals(90f, prefs.getLastRamUsage(), 0.01);
        checker.checkRamUsage(app, 70f); // below the threshold from above
        assertEquals(70f, prefs.getLastRamUsage(), 0.01);
        assertEquals(2, log().split("\"type\":\"most_ram_usage\"", -1).length - 1);
    }

    @Test
    public void reportTypesTheServerDoesNotKeepAreNotWritten() throws Exception {
        prefs.setLogTypesToKeep("[\"battery\"]");
        prefs.setLastDailyTaskTime(System.currentTimeMillis()); // the daily task logs the whole state
        runScheduledCheck();
        String log = log();
        assertTrue(log.contains("\"type\":\"battery\""));
        assertFalse(log.contains("\"type\":\"cpu\""));
    }
}
