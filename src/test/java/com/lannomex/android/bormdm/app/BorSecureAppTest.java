package com.lannomex.android.bormdm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import app.devicepolicy.DeviceManager;

import com.lannomex.android.bormdm.app.services.AlwaysRunningService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import screen.ScreenOnReceiver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BorSecureAppTest.AllAlarmManagers.class)
public class BorSecureAppTest {

    /**
     * The agent schedules through its device-protected context, whose AlarmManager (and shadow) is
     * a new one each time: this shadow keeps what every AlarmManager was given.
     */
    @Implements(AlarmManager.class)
    public static class AllAlarmManagers extends ShadowAlarmManager {
        static final List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();

        @Implementation
        @Override
        protected void setRepeating(int type, long triggerAtTime, long interval, PendingIntent operation) {
            super.setRepeating(type, triggerAtTime, interval, operation);
            alarms.addAll(getScheduledAlarms());
        }
    }

    @Test
    public void enrolledAgentRunsItsBootPath() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrefManager prefs = new PrefManager(app);
        prefs.setServerUrl("http://127.0.0.1:9");
        prefs.setJwtToken("jwt");
        prefs.setEnrollSuccess(Boolean.TRUE);
        // A new process of the enrolled agent: the availability check is not yet scheduled in it.
        Field scheduled = Util.class.getDeclaredField("availabilityCheckerSet");
        scheduled.setAccessible(true);
        scheduled.set(null, false);
        app.onCreate();

        ShadowApplication shadow = Shadows.shadowOf(app);
        boolean screenOn = false;
        for (ShadowApplication.Wrapper wrapper : shadow.getRegisteredReceivers()) {
            screenOn |= wrapper.broadcastReceiver instanceof ScreenOnReceiver
                    && wrapper.intentFilter.hasAction(Intent.ACTION_SCREEN_ON);
        }
        assertTrue("screen-on receiver registered", screenOn);

        boolean availability = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : AllAlarmManagers.alarms) {
            Intent fired = Shadows.shadowOf(alarm.operation).getSavedIntent();
            availability |= fired.getComponent().getClassName().equals(AvailabilityCheckReceiver.class.getName())
                    && alarm.interval > 0;
        }
        assertTrue("availability check scheduled", availability);

        boolean alwaysRunning = false;
        for (Intent service = shadow.getNextStartedService(); service != null; service = shadow.getNextStartedService()) {
            alwaysRunning |= AlwaysRunningService.class.getName().equals(service.getComponent().getClassName());
        }
        assertTrue("always-running service started", alwaysRunning);
    }

    /** A policy keeps Bluetooth off: the user switching it on is undone at once, with its toast. */
    @Test
    public void bluetoothSwitchedOnAgainstThePolicyIsSwitchedOffAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadows.AppStart.awaitPolicyPass();
        DeviceManager devices = DeviceManagerFactory.getInstance().getDeviceManager(app);
        devices.setBluetoothState(0);
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            adapter.enable();
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF));
            ShadowLooper.idleMainLooper();

            assertFalse("bluetooth switched off again", adapter.isEnabled());
            assertEquals(app.getString(com.deskcenter.mobile.R.string.bluetooth_close_message), ShadowToast.getTextOfLatestToast());
        } finally {
            devices.setBluetoothState(null);
        }
    }
}
