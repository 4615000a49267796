package com.lannomex.android.bormdm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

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
    public void theManagerFollowsTheAgentsRightsAndActsThroughThem() throws Exception {
        EnrolledDevice.resetCaches();
        assertEquals(DeviceManager.class, factory.getDeviceManager(context).getClass());
        assertEquals(ScreenLockManager.class, factory.getScreenLockManager(context).getClass());
        assertFalse(cameraDisabledThrough(factory.getDeviceManager(context)));

        EnrolledDevice.asOwner(context, false);
        assertEquals(DeviceRestrictionPolicy.class, factory.getDeviceManager(context).getClass());
        assertEquals(DeviceRestrictionPolicy.class, factory.createSensorManager(context).getClass());
        assertEquals(ParentScreenLockManager.class, factory.getScreenLockManager(context).getClass());
        assertTrue(cameraDisabledThrough(factory.getDeviceManager(context)));

        EnrolledDevice.asOwner(context, true).setProfileOwner(null);
        assertEquals(Android33DeviceManager.class, factory.getDeviceManager(context).getClass());
        assertEquals(Android33DeviceManager.class, factory.createSensorManager(context).getClass());
        assertEquals(ScreenLockManager.class, factory.getScreenLockManager(context).getClass());
    }
}
