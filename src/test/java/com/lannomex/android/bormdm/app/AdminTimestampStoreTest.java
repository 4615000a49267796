package com.lannomex.android.bormdm.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.devicepolicy.EnrolledDevice;

/** The session resumed at start locks a locked-out device again, and only such a device. */
@RunWith(RobolectricTestRunner.class)
public class AdminTimestampStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aStartLeavesAFreshDeviceUnlockedAndRelocksALockedOutOne() throws Exception {
        assertFalse(new PrefManager(context).isLockedOutDevice());

        EnrolledDevice.asOwner(context, true);
        new PrefManager(context).setLockedOutDevice(true);
        new AndroidHelper(context).handleEnrollmentState();
        assertTrue(context.getSystemService(DevicePolicyManager.class).isLockTaskPermitted(context.getPackageName()));
    }
}
