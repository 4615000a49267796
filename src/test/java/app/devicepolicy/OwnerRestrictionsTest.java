package app.devicepolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;

import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util.InstanceType;
import com.lannomex.android.bormdm.app.activities.KioskActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import app.screenlock.ScreenLockManager;

/**
 * Restrictions the policies set, through the manager the factory hands an enrolled device owner
 * (the calls PolicyManager makes for the "camera", "usb", "wifi", "bluetooth", "password_policy"
 * and "samsung_kiosk_mode" features).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EnrolledDevice.RecordingDevicePolicyManager.class)
public class OwnerRestrictionsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowDevicePolicyManager dpm;
    private DeviceManager manager;

    @Before
    public void enrolledDeviceOwner() throws Exception {
        dpm = EnrolledDevice.asOwner(context, true);
        manager = DeviceManagerFactory.getInstance().getDeviceManager(context);
    }

    @Test
    public void cameraIsDisabledAndAllowedAgain() {
        DevicePolicyManager real = context.getSystemService(DevicePolicyManager.class);
        manager.allowCamera(false, InstanceType.CHILD);
        assertTrue(real.getCameraDisabled(EnrolledDevice.admin(context)));
        manager.allowCamera(true, InstanceType.CHILD);
        assertFalse(real.getCameraDisabled(EnrolledDevice.admin(context)));
    }

    @Test
    public void usbDataSignalingFollowsTheUsbPolicy() throws Exception {
        DevicePolicyManager real = context.getSystemService(DevicePolicyManager.class);
        new DeviceManagerHelper(context).applyPolicyState(false, InstanceType.CHILD);
        assertFalse(real.isUsbDataSignalingEnabled());
        new DeviceManagerHelper(context).applyPolicyState(true, InstanceType.CHILD);
        assertTrue(real.isUsbDataSignalingEnabled());
    }

    @Test
    public void wifiAndBluetoothAreSwitchedOffByTheirStates() {
        WifiManager wifi = context.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        bluetooth.enable();
        assertTrue(manager.setWifi(0));
        assertTrue(manager.setBluetoothState(0));
        assertFalse(wifi.isWifiEnabled());
        assertFalse(bluetooth.isEnabled());
        assertEquals(0, DeviceManager.getWifiState());
        assertTrue(manager.setWifi(2));
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void activatingSystemAppsEnablesTheSystemApps() throws Exception {
        PackageInfo gallery = new PackageInfo();
        gallery.packageName = "com.vendor.gallery";
        gallery.applicationInfo = new ApplicationInfo();
        gallery.applicationInfo.packageName = gallery.packageName;
        gallery.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_HAS_CODE;
        shadowOf(context.getPackageManager()).installPackage(gallery);

        assertTrue(manager.activateSystemApps(InstanceType.CHILD));
        assertTrue(dpm.wasSystemAppEnabled("com.vendor.gallery"));
    }

    @Test
    public void passwordPolicySetsTheRequiredQuality() {
        ScreenLockManager lock = DeviceManagerFactory.getInstance().getScreenLockManager(context);
        assertTrue(lock.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, InstanceType.CHILD));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC,
                context.getSystemService(DevicePolicyManager.class).getPasswordQuality(EnrolledDevice.admin(context)));
        dpm.setActivePasswordSufficient(false);
        assertFalse(lock.isPasswordSufficient(InstanceType.CHILD));
    }

    private Intent nextKioskScreen() {
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (started != null && !KioskActivity.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    @Test
    public void kioskModeStoresThePolicyPinsTheKioskScreenAndUnpinsItWhenRemoved() throws Exception {
        manager.setKioskMode(null, false);
        assertEquals(null, nextKioskScreen());

        String policy = "{\"_id\":\"k1\",\"allowedApps\":[\"com.kiosk.app\"]}";
        app.policy2.PolicyManagerTest.installApp(context, "com.kiosk.app");
        manager.setKioskMode(policy, false);
        assertEquals(policy, new PrefManager(context).getKioskPolicy());
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class, nextKioskScreen()).setup().get();
        // the kiosk screen offers the policy's allowed app
        android.widget.ScrollView scroll = (android.widget.ScrollView) ((android.view.ViewGroup) kiosk.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, ((android.view.ViewGroup) scroll.getChildAt(0)).getChildCount());
        ActivityManager activities = context.getSystemService(ActivityManager.class);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activities.getLockTaskModeState());
        assertTrue(manager.isDeviceAdminActive());

        manager.setKioskMode(null, false);
        assertEquals("", new PrefManager(context).getKioskPolicy());
        Robolectric.buildActivity(KioskActivity.class, nextKioskScreen()).setup();
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activities.getLockTaskModeState());
    }
}
