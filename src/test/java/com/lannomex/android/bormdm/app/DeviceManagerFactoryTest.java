package com.lannomex.android.bormdm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.management.NotSupportedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.devicepolicy.Android33DeviceManager;
import app.devicepolicy.DeviceManager;
import app.devicepolicy.DeviceRestrictionPolicy;
import app.devicepolicy.EnrolledDevice;
import app.screenlock.ParentScreenLockManager;
import app.screenlock.ScreenLockManager;

/** The factory picks the manager from the agent's rights, and each one acts through them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DeviceManagerFactory factory = DeviceManagerFactory.getInstance();

    private boolean cameraDisabledThrough(DeviceManager manager) {
        manager.allowCamera(false, Util.InstanceType.CHILD);
        return context.getSystemService(DevicePolicyManager.class).getCameraDisabled(null);
    }

    /** Every factory method a caller reaches with a Context builds its object in each mode. */
    @Test
    public void everyCallerGetsAnObjectAsPlainAgentProfileOwnerAndDeviceOwner() throws Exception {
        StringBuilder failed = new StringBuilder();
        for (int mode = 0; mode < 3; mode++) {
            if (mode == 0) {
                EnrolledDevice.resetCaches();
            } else {
                EnrolledDevice.asOwner(context, mode == 2);
            }
            for (java.lang.reflect.Method m : DeviceManagerFactory.class.getMethods()) {
                if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == Context.class) {
                    try {
                        if (m.invoke(factory, context) == null) {
                            failed.append(mode).append(' ').append(m.getName()).append(" null\n");
                        }
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        failed.append(mode).append(' ').append(m.getName()).append(' ').append(e.getCause()).append('\n');
                    }
                }
            }
        }
        assertEquals("", failed.toString());
    }

    @Test
    public void aPlainAgentGetsTheBaseManagerWhichRefusesOwnerJobs() throws Exception {
        EnrolledDevice.resetCaches();
        DeviceManager manager = factory.getDeviceManager(context);
        assertEquals(DeviceManager.class, manager.getClass());
        assertEquals(ScreenLockManager.class, factory.getScreenLockManager(context).getClass());
        assertFalse(cameraDisabledThrough(manager));
        try {
            manager.lockNow();
            throw new AssertionError("a plain agent cannot reboot");
        } catch (NotSupportedException expected) {
        }
    }

    @Test
    public void aProfileOwnerGetsTheProfilePolicyAndTheParentLockManager() throws Exception {
        EnrolledDevice.asOwner(context, false);
        DeviceManager manager = factory.getDeviceManager(context);
        assertEquals(DeviceRestrictionPolicy.class, manager.getClass());
        assertEquals(DeviceRestrictionPolicy.class, factory.createSensorManager(context).getClass());
        assertEquals(ParentScreenLockManager.class, factory.getScreenLockManager(context).getClass());
        assertTrue(cameraDisabledThrough(manager));
    }

    @Test
    public void aDeviceOwnerGetsTheNewestOwnerManager() throws Exception {
        EnrolledDevice.asOwner(context, true);
        DeviceManager manager = factory.getDeviceManager(context);
        assertEquals(Android33DeviceManager.class, manager.getClass());
        assertEquals(Android33DeviceManager.class, factory.createSensorManager(context).getClass());
        assertEquals(Android33DeviceManager.class, factory.getSystemManager(context).getClass());
        assertTrue(cameraDisabledThrough(manager));
    }
}
