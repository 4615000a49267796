package app.devicepolicy;

import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.Util;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.util.ArrayList;
import java.util.List;

import testing.ProcessCaches;

/**
 * Test side of an enrolled agent: makes the agent the device (or profile) owner with the policies
 * its device_admin.xml asks for, as provisioning does on a device. Also drops the per-process
 * caches (Util's policy managers, the push result clients) that would otherwise carry the previous
 * test's Application into the next one.
 */
public final class EnrolledDevice {
    private EnrolledDevice() {
    }

    /** Records the DevicePolicyManager calls Robolectric's shadow leaves unrecorded (a device that can turn USB data off). */
    @Implements(DevicePolicyManager.class)
    public static class RecordingDevicePolicyManager extends ShadowDevicePolicyManager {
        public static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void reboot(ComponentName admin) {
            calls.add("reboot");
        }

        @Implementation
        protected void wipeDevice(int flags) {
            calls.add("wipeDevice " + flags);
        }

        @Implementation
        protected void setUsbDataSignalingEnabled(boolean enabled) {
            setIsUsbDataSignalingEnabled(enabled);
        }

        @Implementation
        protected boolean canUsbDataSignalingBeDisabled() {
            return true;
        }
    }

    public static ShadowDevicePolicyManager asOwner(Context context, boolean deviceOwner) throws Exception {
        resetCaches();
        ShadowDevicePolicyManager dpm = shadowOf(context.getSystemService(DevicePolicyManager.class));
        ComponentName admin = new ComponentName(context, MdmDeviceAdmin.class);
        dpm.setActiveAdmin(admin);
        for (int policy : new int[]{DeviceAdminInfo.USES_POLICY_FORCE_LOCK,
                DeviceAdminInfo.USES_POLICY_WIPE_DATA, DeviceAdminInfo.USES_POLICY_LIMIT_PASSWORD,
                DeviceAdminInfo.USES_POLICY_RESET_PASSWORD}) {
            dpm.grantPolicy(admin, policy);
        }
        if (deviceOwner) {
            dpm.setDeviceOwner(admin);
        } else {
            dpm.setProfileOwner(admin);
        }
        return dpm;
    }

    public static ComponentName admin(Context context) {
        return new ComponentName(context, MdmDeviceAdmin.class);
    }

    public static void resetCaches() throws Exception {
        RecordingDevicePolicyManager.calls.clear();
        ProcessCaches.reset();
    }
}
