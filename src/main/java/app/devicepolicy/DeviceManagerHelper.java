/*
 * Applies device-policy actions for an MDM agent: camera, copy-paste, storage encryption,
 * location, airplane mode, password reset, wipe and screen sharing. Policy calls get a
 * DevicePolicyManager from Util.getDevicePolicyManagerInstance for an InstanceType and act as the
 * MdmDeviceAdmin component built in the constructor. The camera, password-retry, encryption and
 * wipe calls first pass isAdminActive2, which always checks the CHILD instance whatever instance
 * the call then targets. Encryption and wipe also need hasEncryptionPolicy. Many failures are
 * caught, logged and turned into false or null rather than thrown.
 */
package app.devicepolicy;

import android.annotation.TargetApi;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.Util.InstanceType;
import com.lannomex.android.bormdm.app.activities.QuickSupportSharingActivity;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.quicksupport.QuickSupportParams;
import com.lannomex.android.bormdm.app.quicksupport.ScreenShareService;

/**
 * Wrapper for DevicePolicyManager
 */
public class DeviceManagerHelper {
    /**
     * Used for policy lookups and also to start activities, services and broadcasts, so the
     * startActivity calls add FLAG_ACTIVITY_NEW_TASK in case it is not an Activity.
     */
    final Context context;
    private final DevicePolicyManager devicePolicyManager;
    /**
     * Admin identity passed to most DevicePolicyManager calls; built once from the constructor
     * context and MdmDeviceAdmin.
     */
    private final ComponentName adminComponent;


    public DeviceManagerHelper(Context ctx) {
        this.context = ctx;
        this.adminComponent = new ComponentName(ctx, MdmDeviceAdmin.class);
        this.devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }


    /**
     * Locks the launcher through the DeviceManager from DeviceManagerFactory; wipeDevice2 calls it
     * just before wiping. NotSupportedException is swallowed, so a device without launcher locking
     * still goes on to the wipe.
     */
    private void activateAdmin(InstanceType instanceType) {
        DeviceManager deviceManager = DeviceManagerFactory.getInstance().getDeviceManager(context);

        try {
            deviceManager.setLauncherLocked(true, instanceType);
        } catch (NotSupportedException e) {
        }
    }

    @TargetApi(11)
    private void startEncryptionActivity() {
        Intent dialogIntent = new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
        // Android requires NEW_TASK when an activity is started from a non-Activity context, which
        // context may be.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(dialogIntent);
        } catch (ActivityNotFoundException e) {
            AppLogger.error(DeviceManagerHelper.class.getSimpleName(), "ActivityNotFoundException in startEncryptionActivity: " + e.getMessage());
        }
    }


    /**
     * Disables camera by device policy manager
     *
     * @param enable   true enables camera, false disables
     */
    @TargetApi(14)
    public void setCameraDisabled2(boolean enable, InstanceType instance) throws NotSupportedException {

        // The admin is checked on the CHILD instance even when instance differs; with no active
        // admin the call does nothing and reports nothing.
        if (isAdminActive2()) {
            // The platform takes a disabled flag, hence the negation: enable=true sends false.
            Util.getDevicePolicyManagerInstance(context, instance).setCameraDisabled(adminComponent, !enable);
        }

    }

    /**
     * On Android 12 (S) and later copy-paste is routed to the sensor manager from
     * DeviceManagerFactory, on earlier versions to the DeviceManager; in both, enable is forwarded
     * as the disabled flag, so true blocks copy-paste.
     */
    public void applyPolicyState(boolean enable, InstanceType instance) throws NotSupportedException {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            DeviceManagerFactory.getInstance().createSensorManager(context).setCopyPasteDisabled(enable, instance);
        } else {
            DeviceManager deviceManager = DeviceManagerFactory.getInstance().getDeviceManager(context);
            deviceManager.setCopyPasteDisabled(enable, instance);
        }
    }


    @TargetApi(11)
    public void launchEncryptionIfNeeded(Context ctx) throws NotSupportedException {
        // Needs an active admin and a granted wipe-data policy, which is what hasEncryptionPolicy
        // checks; the CHILD instance is always used here.
        if (isAdminActive2() && hasEncryptionPolicy()) {
            InstanceType instance = InstanceType.CHILD;

            // Prompts only when this admin has asked for encryption and the status is INACTIVE;
            // ACTIVATING, ACTIVE or UNSUPPORTED skip the prompt. The policy is read through ctx
            // while the prompt starts from the field context.
            if (Util.getDevicePolicyManagerInstance(ctx, instance).getStorageEncryption(adminComponent) && Util.getDevicePolicyManagerInstance(ctx, instance).getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE) {
                startEncryptionActivity();
            }
        }
    }

    /**
     * Gets WiFi Mac address of device via DevicePolicyManager.getWifiMacAddress
     *
     * @return String mac or null if admin is not active
     */
    public String getWifiMac() {
        String address = null;
        try {
            // Always queries the CHILD instance through the application context with a newly built
            // admin component; a SecurityException is logged at debug level and null is returned.
            address = Util.getDevicePolicyManagerInstance(context.getApplicationContext(), InstanceType.CHILD).getWifiMacAddress(new ComponentName(context.getApplicationContext(), MdmDeviceAdmin.class));
        } catch (SecurityException ex) {
            AppLogger.debug(DeviceManagerHelper.class.getSimpleName(), ex.getMessage());
        }

        return address;
    }

    /**
     * Returns camera enabled or not
     *
     * @return Return value reverts the value from DevicePolicyManager.getCameraDisabled
     */
    @TargetApi(14)
    public boolean isCameraEnabled(InstanceType instanceType) throws NotSupportedException {
        // With no active admin the camera is reported enabled without querying the instance.
        return isAdminActive2() ? !Util.getDevicePolicyManagerInstance(context, instanceType).getCameraDisabled(adminComponent) : true;
    }


    @TargetApi(21)
    public void startScreenSharing(boolean start, QuickSupportParams p) throws NotSupportedException {
        // When starting, a running ScreenShareService gets the new params through the UPDATE
        // action; otherwise QuickSupportSharingActivity is opened with the same params extra.
        if (start) {
            AndroidHelper androidHelper = new AndroidHelper(context);
            if (androidHelper.isServiceRunning(ScreenShareService.class)) {
                Intent intent = new Intent(context, ScreenShareService.class);
                intent.setAction("com.lannomex.android.bormdm.app.UPDATE_SCREEN_SHARING");
                intent.putExtra("com.lannomex.android.bormdm.app.quick_support_service_params", p);
                context.startService(intent);

            } else {
                Intent intent = new Intent(context, QuickSupportSharingActivity.class);
                intent.putExtra("com.lannomex.android.bormdm.app.quick_support_service_params", p);
                // SINGLE_TOP hands the intent to the activity if it is already on top instead of
                // stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
            }
        } else {
            // Stopping always sends the STOP action to the service, without checking whether it is
            // running.
            Intent intent = new Intent(context, ScreenShareService.class);
            intent.setAction("com.lannomex.android.bormdm.app.STOP_SCREEN_SHARING");
            context.startService(intent);
        }
    }


    @TargetApi(Build.VERSION_CODES.O)
    boolean resetPasswordWithToken2(String password, String token) {
        // A null token fails fast with IllegalArgumentException; the password is not checked here.
        if (token == null) {
            throw new IllegalArgumentException("Password Reset Token Required");
        }

        // Returns false without resetting when the admin is inactive; the token string becomes
        // bytes in the platform default charset, and flags 0 are passed.
        return Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD).isAdminActive(adminComponent) && Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD).resetPasswordWithToken(adminComponent, password, token.getBytes(), 0);
    }


    /**
     * Writes the global airplane setting as 1 or 0, then broadcasts ACTION_AIRPLANE_MODE_CHANGED
     * with a boolean "state" extra; if the write throws, no broadcast is sent.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void setAirplaneMode(boolean enabled) {
        // Toggle airplane mode.
        Settings.Global.putInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, enabled ? 1 : 0);
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        // REPLACE_PENDING lets a newer broadcast replace an undelivered older one, so rapid
        // toggles leave receivers with the latest state.
        intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
        intent.putExtra("state", enabled);
        context.sendBroadcast(intent);
    }


    /**
     * Sets device GPS on or off
     *
     * @param enable true for ON, false for OFF
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean setLocationModeLegacy(boolean enable) {
        try {
            // Off maps to LOCATION_MODE_BATTERY_SAVING, not LOCATION_MODE_OFF, so network location
            // stays on; any exception from the write yields false.
            android.provider.Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                    enable ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_BATTERY_SAVING);


            return true;
        } catch (Exception ex) {
            AppLogger.error(DeviceManagerHelper.class.getSimpleName(), "Exception at setGps: " + ex.getMessage());
            return false;
        }
    }


    @TargetApi(21)
    public boolean setGpsEnabled(boolean enable, InstanceType instanceType) {
        try {
            // Android 11 (R) and later use setLocationEnabled; earlier versions write
            // LOCATION_MODE as a secure setting through the admin. No admin-active check is made,
            // and a failure on either path is logged and returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Util.getDevicePolicyManagerInstance(context, instanceType).setLocationEnabled(adminComponent, enable);
                return true;
            }

            // Off maps to LOCATION_MODE_OFF here, unlike setLocationModeLegacy.
            int value = enable ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY
                    : Settings.Secure.LOCATION_MODE_OFF;

            // setSecureSetting takes a string, so the mode constant is sent through
            // String.valueOf.
            Util.getDevicePolicyManagerInstance(context, instanceType).setSecureSetting(adminComponent, Settings.Secure.LOCATION_MODE, String.valueOf(value));

            return true;
        } catch (Exception ex) {
            AppLogger.error(DeviceManagerHelper.class.getSimpleName(), "Exception at setGpsDpm: " + ex.getMessage());
            return false;
        }
    }

    /**
     * This method sets maximum allowed password input retries for device
     */
    public void setMaximumFailedPasswordsForWipe2(int maxRetries, InstanceType instanceType) throws NotSupportedException {
        // Applied only with an active admin; maxRetries is passed unchecked, and the platform
        // treats 0 as no limit.
        if (isAdminActive2()) {
            Util.getDevicePolicyManagerInstance(context, instanceType).setMaximumFailedPasswordsForWipe(adminComponent, maxRetries);
        }
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean setStorageEncryptionEnabled(boolean enable, InstanceType instanceType) throws NotSupportedException {
        boolean result = false;

        // Without an active admin and a granted wipe-data policy, false is returned and the
        // setting is left alone.
        if (isAdminActive2() && hasEncryptionPolicy()) {
            int res = Util.getDevicePolicyManagerInstance(context, instanceType).setStorageEncryption(adminComponent, enable);
            AppLogger.debug(DeviceManagerHelper.class.getSimpleName(), "encryption status=" + Util.getDevicePolicyManagerInstance(context, instanceType).getStorageEncryptionStatus());
            // setStorageEncryption returns the resulting status and only ACTIVE counts as success,
            // so a request accepted on a device not yet encrypted (INACTIVE or ACTIVATING) returns
            // false.
            result = (res == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
        }

        return result;
    }

    /**
     * Wipes data from device
     *
     * @param includeExternal wipes data in external storage too
     * @return true if wipe operation affirmed, false otherwise
     */
    public boolean wipeDevice2(boolean includeExternal, InstanceType instanceType) {

        // Example: includeExternal=true on API 22 or later as device owner gives
        // WIPE_EXTERNAL_STORAGE | WIPE_RESET_PROTECTION_DATA; includeExternal=false as a plain
        // admin gives 0.
        int wipeDeviceFlags = includeExternal ? DevicePolicyManager.WIPE_EXTERNAL_STORAGE : 0;
        // Reset protection data is cleared only for a device owner on Android 5.1 (LOLLIPOP_MR1)
        // or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && Util.isDeviceOwner(context)) {
            wipeDeviceFlags |= DevicePolicyManager.WIPE_RESET_PROTECTION_DATA;
        }

        boolean result = false;

        // Same admin and wipe-data gates as encryption; if either fails nothing is wiped and false
        // is returned.
        if (isAdminActive2() && hasEncryptionPolicy()) {
            try {
                // The launcher is locked first, then a one-second pause comes before the wipe.
                activateAdmin(instanceType);

                // wait before wiping
                Util.sleepSafely(1000);
                // Android 14 (UPSIDE_DOWN_CAKE) and later, outside a work profile, use wipeDevice;
                // earlier versions and work profiles use wipeData with the same flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !Util.isWorkProfile(context)) {
                    Util.getDevicePolicyManagerInstance(context, instanceType).wipeDevice(wipeDeviceFlags);
                } else {
                    Util.getDevicePolicyManagerInstance(context, instanceType).wipeData(wipeDeviceFlags);
                }

                // True means only that the wipe call returned; a SecurityException is logged and
                // leaves false.
                result = true;
            } catch (SecurityException ex) {
                AppLogger.errorWithThrowable(DeviceManagerHelper.class.getSimpleName(), "wipeData: ", ex);
            }
        }

        return result;
    }

    private boolean isAdminActive2() {
        // Always consults the CHILD instance; the null check guards the isAdminActive call, and &&
        // skips the second lookup when the first is null.
        return Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD) != null && Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD).isAdminActive(adminComponent);
    }

    private boolean hasEncryptionPolicy() {
        // Checks the USES_POLICY_WIPE_DATA grant, which gates both encryption and wipe in this
        // class.
        return Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD) != null && Util.getDevicePolicyManagerInstance(context, InstanceType.CHILD).hasGrantedPolicy(adminComponent, DeviceAdminInfo.USES_POLICY_WIPE_DATA);
    }

    /**
     * Gets storage encryption status, according to ENCRYPTION_STATUS_UNSUPPORTED, ENCRYPTION_STATUS_INACTIVE, ENCRYPTION_STATUS_ACTIVATING,
     * ENCRYPTION_STATUS_ACTIVE, ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY
     *
     * @return storage encryption status string name
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public String getStorageEncryptionStatusName(Context ctx) {
        String status = null;
        DevicePolicyManager dpm = Util.getDevicePolicyManagerInstance(ctx, InstanceType.CHILD);

        // The CHILD instance is used whatever ctx the caller passes.
        int statusCode = dpm.getStorageEncryptionStatus();
        // Any status code not listed below leaves status null, and null is returned.
        switch (statusCode) {
            case DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED:
                status = "unsupported";
                break;
            case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE:
                status = "inactive";
                break;
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING:
                status = "activating";
                break;
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE: {
                status = "active";
                break;
            }
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY:
                status = "active_default_key";
                break;
        }

        return status;
    }


    /**
     * Turns airplane mode on or off (a system app may write the global setting); false when the
     * write is refused.
     */
    public boolean changeAirplaneModeState(boolean enabled) {
        try {
            // Only SecurityException is caught; any other runtime failure from the setting write
            // or the broadcast propagates.
            setAirplaneMode(enabled);
            return true;
        } catch (SecurityException e) {
            AppLogger.error(DeviceManagerHelper.class.getSimpleName(), "SecurityException at changeAirplaneModeState: " + e.getMessage());
            return false;
        }
    }

    /**
     * Records the airplane mode state in the global setting and tells listeners; refusals are
     * logged.
     */
    public void setAirplaneModeState(boolean enabled) {
        // The success flag is discarded, so the caller cannot tell that a write was refused.
        changeAirplaneModeState(enabled);
    }

    /** Wipes the device (and external storage when asked); false when the wipe is refused. */
    public boolean applyRestriction(boolean includeExternal, InstanceType instanceType) {
        // Also false when the admin is inactive or the wipe-data policy is not granted.
        return wipeDevice2(includeExternal, instanceType);
    }

    /** Resets the screen lock password with the escrow token the agent holds. */
    public boolean grantPermission(String password, String token) {
        // Throws IllegalArgumentException for a null token and returns false when the admin is
        // inactive.
        return resetPasswordWithToken2(password, token);
    }

    /**
     * True only when the resulting encryption status is ACTIVE; false as well without an active
     * admin or wipe-data grant.
     */
    public boolean requireStorageEncryption(boolean required, InstanceType instanceType) throws NotSupportedException {
        return setStorageEncryptionEnabled(required, instanceType);
    }
}
