package com.lannomex.android.bormdm.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.Vibrator;

import android.view.ViewGroup;
import android.widget.Button;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.activities.RingDeviceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.lang.reflect.Field;

import app.devicepolicy.EnrolledDevice;

/** Ringing the device: flash, vibration and the foreground notification, and stopping them all. */
@RunWith(RobolectricTestRunner.class)
public class RingDeviceServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final CameraManager cameras = context.getSystemService(CameraManager.class);

    @Before
    public void deviceWithAFlash() throws Exception {
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // The flash manager is kept per process; drop the previous test's one.
        Field f = RingDeviceService.class.getDeclaredField("flashLightManager");
        f.setAccessible(true);
        f.set(null, null);
        EnrolledDevice.resetCaches();
    }

    private ServiceController<RingDeviceService> command(String action) {
        Intent intent = new Intent(context, RingDeviceService.class).setAction(action);
        return Robolectric.buildService(RingDeviceService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void ringingLightsTheFlashVibratesAndStopsAgain() throws Exception {
        RingDeviceService.startRinging(context);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        ServiceController<RingDeviceService> service = command("start_service");
        assertTrue(shadowOf(context.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(5152, shadowOf(service.get()).getLastForegroundNotificationId());

        RingDeviceService.stopRinging(context);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        service.get().onStartCommand(new Intent(context, RingDeviceService.class).setAction("stop_service"), 0, 2);
        assertFalse(shadowOf(context.getSystemService(Vibrator.class)).isVibrating());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void inTheOwnersKioskTheRingScreenComesUpAndItsButtonStopsRinging() throws Exception {
        EnrolledDevice.asOwner(context, true);
        PrefManager settings = new PrefManager(context);
        settings.setKioskPolicy("{\"_id\":\"k1\"}");
        settings.setLockState(1);
        command("start_service");
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RingDeviceActivity.class.getName(), shown.getComponent().getClassName());

        RingDeviceActivity activity = Robolectric.buildActivity(RingDeviceActivity.class, shown).setup().get();
        Button stop = (Button) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        stop.performClick();
        assertTrue(activity.isFinishing());
        Intent stopped;
        do {
            stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!RingDeviceService.class.getName().equals(stopped.getComponent().getClassName()));
        assertEquals("stop_service", stopped.getAction());
    }
}
