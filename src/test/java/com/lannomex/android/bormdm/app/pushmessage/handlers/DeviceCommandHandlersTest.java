package com.lannomex.android.bormdm.app.pushmessage.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.activities.LockedOutDeviceActivity;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResult;
import com.lannomex.android.bormdm.app.services.RingDeviceService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.devicepolicy.EnrolledDevice;
import app.devicepolicy.EnrolledDevice.RecordingDevicePolicyManager;
import app.queue.QueueStore;
import command.PushMessageManager;

/** The device commands of the push map, run by the handler the map names, as the agent runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingDevicePolicyManager.class)
public class DeviceCommandHandlersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void plainAgent() throws Exception {
        EnrolledDevice.resetCaches();
    }

    private String id;

    private void push(String type, String data) throws Exception {
        id = type + "-" + System.nanoTime();
        PushMessage message = new PushMessage(id, type, data == null ? null : new JSONObject(data));
        new PushMessageManager(context).getHandler(message).run();
    }

    /** What the handler sent back for the last push (the results wait in the agent's queue). */
    private List<String> results() {
        List<String> out = new ArrayList<>();
        for (PushResult r : new QueueStore(context).pushResultQueue(new PrefManager(context).getUserName()).getAllQueuedItems()) {
            if (id.equals(r.getMessageId())) {
                out.add(r.getData().toString());
            }
        }
        return out;
    }

    private static void waitFor(List<String> calls, String call) throws InterruptedException {
        for (int i = 0; i < 200 && !calls.contains(call); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void lockScreenNowLocksTheDeviceOfAnEnrolledOwner() throws Exception {
        EnrolledDevice.asOwner(context, true);
        push("lock_screen_now", null);
        assertTrue(context.getSystemService(KeyguardManager.class).isKeyguardLocked());
        assertTrue(results().get(0).contains("\"success\""));
    }

    @Test
    public void lockScreenNowWithoutActiveAdminReportsWhy() throws Exception {
        push("lock_screen_now", null);
        assertFalse(context.getSystemService(KeyguardManager.class).isKeyguardLocked());
        assertTrue(results().get(0).contains("Device admin is not active."));
    }

    @Test
    public void enforceScreenLockIsNotApplicableWithoutKnox() throws Exception {
        EnrolledDevice.asOwner(context, true);
        push("enforce_screen_lock", null);
        assertTrue(results().get(0), results().get(0).contains("fail"));
    }

    @Test
    public void changePasswordNowResetsThePasswordWithTheEscrowToken() throws Exception {
        ShadowDevicePolicyManager dpm = EnrolledDevice.asOwner(context, true);
        byte[] token = "escrow-token-0123456789abcdef0123".getBytes();
        DevicePolicyManager real = context.getSystemService(DevicePolicyManager.class);
        real.setResetPasswordToken(app.devicepolicy.EnrolledDevice.admin(context), token);
        dpm.activateResetToken(app.devicepolicy.EnrolledDevice.admin(context));
        push("change_password_now", "{\"password\":\"4711\",\"token\":\"escrow-token-0123456789abcdef0123\"}");
        assertEquals("4711", dpm.getLastSetPassword());
        assertTrue(results().get(0).contains("\"success\""));
    }

    @Test
    public void wipeDeviceWipesWithResetProtectionDataOnADeviceOwner() throws Exception {
        EnrolledDevice.asOwner(context, true);
        push("wipe_device", "{\"external_wipe\":false}");
        assertEquals("wipeDevice " + DevicePolicyManager.WIPE_RESET_PROTECTION_DATA,
                RecordingDevicePolicyManager.calls.get(0));
        assertEquals(1, results().size());
    }

    @Test
    public void wipeDeviceWithoutAdminSendsASecondErrorResult() throws Exception {
        push("wipe_device", null);
        assertFalse(RecordingDevicePolicyManager.calls.toString().contains("wipe"));
        List<String> results = results();
        assertEquals(2, results.size());
        assertTrue(results.get(1).contains("device admin is not active"));
    }

    @Test
    public void customWipeOfThePreferencesClearsTheStoredSettings() throws Exception {
        PrefManager prefs = new PrefManager(context);
        prefs.setServerUrl("http://mdm.example");
        push("wipe_logs_custom", "{\"types\":[\"prefManager\"]}");
        ShadowLooper.idleMainLooper();
        assertNull(new PrefManager(context).getServerUrl());
    }

    @Test
    public void rebootAsksThePolicyManagerToReboot() throws Exception {
        EnrolledDevice.asOwner(context, true);
        push("reboot", null);
        waitFor(RecordingDevicePolicyManager.calls, "reboot");
        assertEquals("[reboot]", RecordingDevicePolicyManager.calls.toString());
    }

    @Test
    public void rebootOnAPlainAgentReportsItIsNotSupported() throws Exception {
        push("reboot", null);
        for (int i = 0; i < 200 && results().size() < 2; i++) {
            Thread.sleep(100);
        }
        assertTrue(results().get(1).contains("Reboot is not supported for this device!"));
    }

    @Test
    public void powerOffRebootsWithTheShutdownReason() throws Exception {
        EnrolledDevice.asOwner(context, true);
        push("power_off", null);
        List<String> reasons = shadowOf(context.getSystemService(PowerManager.class)).getRebootReasons();
        for (int i = 0; i < 200 && reasons.isEmpty(); i++) {
            Thread.sleep(100);
            reasons = shadowOf(context.getSystemService(PowerManager.class)).getRebootReasons();
        }
        assertEquals("[shutdown]", reasons.toString());
    }

    @Test
    public void lockDevicePinsTheAgentAndOpensTheLockedOutScreenUntilUnlockDevice() throws Exception {
        EnrolledDevice.asOwner(context, true);
        push("lock_device", "{\"showMessage\":false}");
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        assertTrue(dpm.isLockTaskPermitted(context.getPackageName()));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LockedOutDeviceActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra("hasPassword", true));
        assertTrue(new PrefManager(context).isLockedOutDevice());

        push("unlock_device", null);
        assertFalse(new PrefManager(context).isLockedOutDevice());
        assertTrue(results().get(0).contains("\"success\""));
    }

    @Test
    public void ringDeviceRaisesTheRingVolumeAndStartsTheRingService() throws Exception {
        AudioManager audio = context.getSystemService(AudioManager.class);
        push("ring_device", null);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(RingDeviceService.class.getName()));
        assertEquals("start_service", started.getAction());
        assertTrue(results().get(0).contains("\"success\""));
    }
}
