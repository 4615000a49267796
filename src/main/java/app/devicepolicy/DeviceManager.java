/*
 * Implements the base device-policy layer of an Android management agent: Wi-Fi, Bluetooth and
 * mobile-data switches whose requested state is kept in static fields, brightness and stream
 * volume set from percentages, traffic counters read from TrafficStats, root detection by probing
 * for su, and kiosk lock and unlock through PrefManager and the factory's AppManager. Encryption,
 * camera, wipe-limit, permission and screen-sharing requests go to the DeviceManagerHelper that
 * DeviceManagerFactory creates in the constructor. Most restriction setters throw
 * NotSupportedException, and many public names only forward to another method, so overriding one
 * target in a subclass changes every name that reaches it. The constructor picks the DeviceChecker
 * by API level; PermissionHelper and LocationAdmin are built on first use.
 */
package app.devicepolicy;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.BorSecureApp;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.activities.DummyBrightnessActivity;
import com.lannomex.android.bormdm.app.activities.LockedOutDeviceActivity;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.quicksupport.QuickSupportParams;
import com.lannomex.android.bormdm.app.quicksupport.ScreenShareService;
import com.lannomex.android.bormdm.app.quicksupport.ScreenshotListenService;

import app.policy.AppManager;
import app.permission.PermissionHelper;
import app.alririo.RootStatus;
import certificates.CertificateInstaller;
import location.LocationAdmin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps the Context it was built with, but the radio state fields are static, so all
 * instances read whichever value any of them recorded last. Subclasses see every field, including
 * the aliases that point at the same preference store and checker.
 */
public class DeviceManager {
    /**
     * Used for system services and settings; several methods also take their own Context parameter
     * and use that one instead.
     */
    protected final Context context;
    /**
     * Preference store behind the kiosk, lock-state and encryption-required flags; policyStore and
     * preferenceStore refer to this same object.
     */
    protected PrefManager devicePolicy;
    /**
     * Helper from DeviceManagerFactory that carries the encryption, camera, wipe-limit,
     * restriction, permission-grant and screen-sharing requests.
     */
    protected DeviceManagerHelper adminManager;
    /**
     * Used by setScreenSharing to check running services and to alert the user; rebuilt there if
     * it is null.
     */
    protected AndroidHelper screenShareManager;
    /**
     * Obtained once from WIFI_SERVICE; setWifiEnabled calls it directly, so every Wi-Fi toggle
     * depends on it being non-null.
     */
    protected WifiManager wifiManager;

    // 0 = disabled, 1 = unconfigured, 2 = enabled
    protected static int wifiState = 1;
    /**
     * Static like wifiState, so the value is shared by every instance; the setters write it before
     * acting, and a null request puts it back to 1.
     */
    protected static int mobileDataState = 1;
    /**
     * Written by setBluetoothState and read back through getBluetoothState and
     * getSecondaryPolicyState.
     */
    protected static int bluetoothState = 1;
    /**
     * Recorded by setExtraState, which throws right after storing, so this can hold a value that
     * no code acted on.
     */
    protected static int extraState = 1;
    /**
     * Starts true; getReady returns it and nothing in this class writes it.
     */
    protected static boolean ready = true;

    /**
     * Chosen in createDeviceChecker by API level and also reachable as permissionManager and
     * lockScreenPolicy; setLockTaskPackages goes through it.
     */
    protected DeviceChecker deviceChecker;
    /**
     * Built lazily in applyEncryptionPolicy from the factory's createLocationManager, then reused.
     */
    protected LocationAdmin securityHelper;
    /**
     * Built lazily by setScreenOffTimeout or lockDeviceWithKiosk, whichever runs first; both check
     * for null before use.
     */
    protected PermissionHelper stateHelper;
    protected CertificateInstaller settingsHelper;
    // The same preferences under the names the subclasses use.
    protected PrefManager policyStore;
    protected PrefManager preferenceStore;
    // The checker under the names the subclasses use (lock task, permission grants, keyguard).
    protected DeviceChecker permissionManager;
    protected DeviceChecker lockScreenPolicy;
    protected SystemAppChecker systemAppChecker;

    /**
     * Fields are filled in order: the preference store and helper first, then the checker, then
     * the aliases that copy those references.
     */
    public DeviceManager(Context context) {
        this.context = context;
        this.devicePolicy = new PrefManager(context);
        // Each instance gets its own helper from the factory singleton.
        this.adminManager = DeviceManagerFactory.getInstance().createNetworkManager(context);
        this.screenShareManager = new AndroidHelper(context);
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // Must come before the two checker aliases below, which copy whatever reference
        // deviceChecker holds at that moment; moved after them, both aliases would stay null.
        this.deviceChecker = createDeviceChecker();
        this.settingsHelper = new CertificateInstaller(context);
        // These copy the reference, not a binding: assigning devicePolicy later leaves both
        // aliases on the old store.
        this.policyStore = devicePolicy;
        this.preferenceStore = devicePolicy;
        this.permissionManager = deviceChecker;
        this.lockScreenPolicy = deviceChecker;
        this.systemAppChecker = new SystemAppChecker(context);
    }

    /**
     * Reads the framework's maximum brightness by resource name. getIdentifier returns 0 when the
     * name does not exist on a build, and then, or when reading the integer fails, 255 is
     * returned.
     */
    public static int getMaximumScreenBrightnessSetting() {
        Resources res = Resources.getSystem();
        int maximumValueSeen = 255;
        int resId = res.getIdentifier("config_screenBrightnessSettingMaximum", "integer", "android");
        if (resId != 0) {
            try {
                maximumValueSeen = res.getInteger(resId);
            } catch (Resources.NotFoundException notFoundException) {
                AppLogger.warn("DeviceManager", "Resources.NotFoundException at getMaximumScreenBrightnessSetting DeviceManager");
                maximumValueSeen = 255;
            }
        }
        return maximumValueSeen;
    }

    /**
     * Same lookup as the maximum, with a second resource name tried when the first is absent; 0 is
     * returned when neither exists or the read fails.
     */
    public static int getMinimumScreenBrightnessSetting() {
        Resources res = Resources.getSystem();
        int minimumValueSeen = 0;
        int resId = res.getIdentifier("config_screenBrightnessSettingMinimum", "integer", "android");
        // Only when the first name resolved to 0 is the dim-level resource tried instead.
        if (resId == 0) {
            resId = res.getIdentifier("config_screenBrightnessDim", "integer", "android");
        }
        if (resId != 0) {
            try {
                minimumValueSeen = res.getInteger(resId);
            } catch (Resources.NotFoundException notFoundException) {
                AppLogger.warn("DeviceManager", "Resources.NotFoundException at getMinimumScreenBrightnessSetting DeviceManager");
                minimumValueSeen = 0;
            }
        }
        return minimumValueSeen;
    }

    /**
     * Builds the candidate su locations: the fixed list first, then each PATH directory with "/su"
     * appended, skipping any already listed. For PATH "/sbin:/vendor/bin" only "/vendor/bin/su" is
     * added, since "/sbin/su" is already present. Order matters because findSuBinary stops at the
     * first hit.
     */
    private List<String> getSuPaths() {
        String[] pathArray = {
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"
        };
        List<String> paths = new ArrayList<>(Arrays.asList(pathArray));
        String[] pathEnvironmentArray = System.getenv("PATH").split(":");
        int length = pathEnvironmentArray.length;
        for (int pathEnvironmentArrayIndex = 0; pathEnvironmentArrayIndex < length; pathEnvironmentArrayIndex++) {
            String str = pathEnvironmentArray[pathEnvironmentArrayIndex] + "/su";
            if (!paths.contains(str)) {
                paths.add(str);
            }
        }
        return paths;
    }

    /**
     * Reads the stored brightness and tells setBrightness whether to go ahead. With
     * brighterThanCurrent true it answers true only when the current value is above the intended
     * one; with false, only when it is below. Equal values give false in both modes, and a missing
     * setting also gives false, so the write is skipped. Example: current 120, intended 108, flag
     * true, result true.
     */
    private boolean compareBrightness(int intendedBrightness, boolean brighterThanCurrent) {
        boolean isCorrectBrightness = false;
        int currentBrightness;
        try {
            currentBrightness = Settings.System.getInt(context.getContentResolver(), "screen_brightness");
        } catch (Settings.SettingNotFoundException settingNotFoundException) {
            AppLogger.warnWithThrowable("DeviceManager", "SettingNotFoundException", settingNotFoundException);
            return false;
        }
        if (brighterThanCurrent) {
            if (currentBrightness > intendedBrightness) {
                isCorrectBrightness = true;
            }
        } else if (currentBrightness < intendedBrightness) {
            isCorrectBrightness = true;
        }
        return isCorrectBrightness;
    }

    /**
     * Returns the first candidate from getSuPaths that exists as a file, or an empty string when
     * none does; getRootStatus treats the empty string as not found.
     */
    private String findSuBinary() {
        for (String path : getSuPaths()) {
            if (new File(path).exists()) {
                return path;
            }
        }
        return "";
    }

    /**
     * Asks the which tool for su and returns its first output line, or an empty string when it
     * prints nothing, cannot be started or fails in any way. The process is destroyed on each path
     * so no child process is left running.
     */
    private String findSuWithWhich() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            // Only the first line is read; readLine gives null when the process wrote nothing.
            String suPath = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            if (suPath != null) {
                process.destroy();
                return suPath;
            }
            process.destroy();
            return "";
        } catch (Throwable th) {
            if (process != null) {
                process.destroy();
            }
            return "";
        }
    }

    /**
     * Raises one stream to at least the given percentage and never lowers it. The target level is
     * rounded up so the stream does not land below the percentage: a 15-step maximum at 50% gives
     * 7.5, set as 8. At an equal or lower percentage nothing is written.
     */
    private void raiseStreamVolume(AudioManager audioManager, int streamType, int percentage) {
        int currentAbsoluteLevel = audioManager.getStreamVolume(streamType);
        float currentPercentage = getVolumePercent(audioManager, streamType, currentAbsoluteLevel);
        if (percentage > currentPercentage) {
            audioManager.setStreamVolume(streamType, (int) Math.ceil(getVolumeLevel(audioManager, streamType, percentage)), 8);
        }
    }

    /**
     * A null request only resets the recorded state to 1; 2 and 0 switch mobile data on and off,
     * and any other value is recorded without action. The boolean from setMobileNetworkEnabled is
     * dropped, so the recorded state does not say whether the switch worked.
     */
    public void setMobileDataState(Integer state) {
        if (state == null) {
            mobileDataState = 1;
            return;
        }
        mobileDataState = state;
        if (mobileDataState == 2) {
            setMobileNetworkEnabled(true);
        } else if (mobileDataState == 0) {
            setMobileNetworkEnabled(false);
        }
    }

    /**
     * Counts every non-mobile byte sent since boot as Wi-Fi: total minus mobile, so 5,000,000
     * total and 1,200,000 mobile give 3,800,000. A SecurityException leaves the result at 0.
     */
    public long getWifiBytesSent() {
        long wifiBytesSent = 0;
        try {
            wifiBytesSent = 0 + (TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes());
        } catch (SecurityException securityException) {
            AppLogger.warn("DeviceManager", "SecurityException at getBytesSentWiFi DeviceManager");
        }
        return wifiBytesSent;
    }

    /**
     * Throws on API 30 and above before any other step. Below that, the system setting is written
     * only when canWriteSettings allows it; otherwise the method returns with nothing changed and
     * no error.
     */
    public void setScreenOffTimeout(int timeoutSeconds, Util.InstanceType instance) throws NotSupportedException {
        if (Build.VERSION.SDK_INT >= 30) {
            throw new NotSupportedException();
        }
        if (stateHelper == null) {
            stateHelper = new PermissionHelper(context);
        }
        // 30 seconds is written as 30000. The product is an int, so values above 2,147,483 seconds
        // wrap around before the write.
        if (stateHelper.canWriteSettings()) {
            // The setting is stored in milliseconds
            Settings.System.putInt(context.getContentResolver(), "screen_off_timeout", timeoutSeconds * 1000);
        }
    }

    /**
     * Reads the absolute level through the Context passed in, not the stored one; the value is in
     * the stream's own steps, not a percentage.
     */
    public int getStreamVolume2(Context context, int streamType) {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(streamType);
    }

    /**
     * Clears the kiosk flag, sets the lock state to -1 and clears the kiosk package, then closes
     * the locked-out screen if it is in front. If setKioskPackage throws NotSupportedException,
     * the two preference writes have already happened and stay; the exception is only logged.
     */
    public void unlockDeviceKiosk() {
        try {
            AppManager appManager = DeviceManagerFactory.getInstance().getAppManager(context);
            devicePolicy.setKioskActive(false);
            devicePolicy.setLockState(-1);
            appManager.setKioskPackage(null, false, false);
            // Relies on the application object being BorSecureApp. finish is posted through
            // runOnUiThread so it runs on the activity's main thread, whatever thread calls this
            // method.
            final Activity activity = ((BorSecureApp)context.getApplicationContext()).getCurrentActivity();
            if(activity instanceof LockedOutDeviceActivity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
            }
        } catch (NotSupportedException e) {
            AppLogger.error("DeviceManager", "NotSupportedException at unlockDeviceKiosk");
        }
    }

    /**
     * A device without Bluetooth has no default adapter; that is logged and reported as disabled.
     */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (ba == null) {
            AppLogger.error("DeviceManager", "BluetoothAdapter is null!");
            return false;
        }
        return ba.isEnabled();
    }

    /**
     * Runs three probes, each giving a path or an empty string, drops duplicates while keeping
     * first-seen order, and joins what is left with commas. Empty strings take part: if the APK
     * probe finds nothing and both su probes report /system/xbin/su, the list becomes ["",
     * "/system/xbin/su"] and the names read ",/system/xbin/su". The status is true whenever the
     * joined string is non-empty; three empty results collapse to one "" and give false.
     */
    public RootStatus getRootStatus()
    {
        List<String> rootPaths = new ArrayList<String>();
        rootPaths.add(findSuperuserApk());
        rootPaths.add(findSuBinary());
        rootPaths.add(findSuWithWhich());
        List<String> removedDuplicates = new ArrayList<String>(new LinkedHashSet<String>(rootPaths));
        String fileNames = "";
        boolean status = false;
        for (int a = 0; a < removedDuplicates.size(); a++) {
            if (a == 0) {
                fileNames += removedDuplicates.get(a);
            } else {
                fileNames += "," + removedDuplicates.get(a);
            }
        }
        status = fileNames.length() > 0;
        return new RootStatus(status, fileNames);

    }

    /**
     * Does nothing, and reports nothing, unless usage-stats access is granted. Otherwise it marks
     * the kiosk active and asks AppManager to pin this app's own package, passing retryLaunch
     * through unchanged. A NotSupportedException from AppManager is logged after the kiosk flag is
     * already set.
     */
    public void lockDeviceWithKiosk(boolean retryLaunch) {
        if (stateHelper == null) {
            stateHelper = new PermissionHelper(context);
        }
        if (stateHelper.checkUsageStats()) {
            AppManager appManager = DeviceManagerFactory.getInstance().getAppManager(context);
            try {
                devicePolicy.setKioskActive(true);
                appManager.setKioskPackage(context.getPackageName(), retryLaunch, false);
            } catch (NotSupportedException e) {
                AppLogger.error("DeviceManager", "NotSupportedException at lockDeviceWithKiosk");
            }
        }
    }

    /**
     * The user is alerted with sound, vibration and a notification only when sharing is being
     * switched on and neither sharing service is already running, so repeated enable calls during
     * a session stay silent. The helper is called in every case, including disable, and its
     * NotSupportedException reaches the caller.
     */
    public void setScreenSharing(boolean enabled, QuickSupportParams quickSupportParams) throws NotSupportedException {
        if (screenShareManager == null) {
            screenShareManager = new AndroidHelper(context);
        }

        // Check if a service is running
        boolean isRunningService = screenShareManager.isServiceRunning(ScreenShareService.class) ||
                screenShareManager.isServiceRunning(ScreenshotListenService.class);

        if (enabled && !isRunningService) {
            screenShareManager.playNotificationSound();

            screenShareManager.vibrate();

            screenShareManager.showQuickSupportNotification();
        }
        adminManager.startScreenSharing(enabled, quickSupportParams);
    }

    /**
     * Records the request in the static state first, then acts: 2 and 0 return the WifiManager
     * result, 1 or any other value returns true without touching Wi-Fi, and null resets to 1 and
     * returns false. The recorded state stays even when the toggle fails.
     */
    public boolean setWifiState(Integer state) {
        if (state == null) {
            wifiState = 1;
            return false;
        }
        wifiState = state;
        if (state == 2) {
            return setWifiEnabled(true);
        }
        if (state == 0) {
            return setWifiEnabled(false);
        }
        return true;
    }

    /**
     * Unsupported devices are logged at info level only, so the caller cannot tell whether
     * encryption was started.
     */
    public void checkDeviceEncryption() {
        try {
            adminManager.launchEncryptionIfNeeded(context);
        } catch (NotSupportedException e) {
            AppLogger.info("DeviceManager", "checkDeviceEncryption is not supported for this device.");
        }
    }

    /**
     * API 23 and above get PermissionGrantDeviceManager, 21 and 22 get LockTaskDeviceManager,
     * older levels the base DeviceChecker; API 22, for example, fails the first test and takes the
     * second. Called from the constructor, so a subclass override runs before that subclass's own
     * fields are initialised.
     */
    public DeviceChecker createDeviceChecker() {
        int apiVersion = Build.VERSION.SDK_INT;
        if (apiVersion >= 23) {
            return new PermissionGrantDeviceManager(context);
        }
        if (apiVersion >= 21) {
            return new LockTaskDeviceManager(context);
        }
        return new DeviceChecker(context);
    }

    /**
     * Returns the adapter's own answer to enable or disable, which the platform gives before the
     * radio has finished changing state; no adapter gives false.
     */
    public boolean setBluetooth(boolean on) {
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (ba == null) {
            AppLogger.error("DeviceManager", "BluetoothAdapter is null!");
            return false;
        } else if (on) {
            return ba.enable();
        } else {
            return ba.disable();
        }
    }

    /**
     * Maps a 0 to 100 percentage linearly between the device minimum and maximum: max times p/100
     * plus (100 minus p) times min/100, cut to an int. With min 10, max 255 and p 40 this is 102 +
     * 6 = 108. Values outside 0 to 100 are not clamped and extrapolate past the range. After the
     * optional comparison the mode is set to manual before the value, so automatic brightness does
     * not replace it.
     */
    public void setBrightness(Context context, int intendedBrightness, boolean checkIfShouldSet, boolean brighterThanCurrent) {
        int realBrightness;
        int minimumScreenBrightness = getMinimumScreenBrightnessSetting();
        int maximumScreenBrightness = getMaximumScreenBrightnessSetting();
        float intendedBrightnessFloat = intendedBrightness;
        realBrightness = (int) (maximumScreenBrightness / 100.0f * intendedBrightnessFloat + (100 - intendedBrightness) * (minimumScreenBrightness / 100.0f));
        // The activity gets the percentage as a fraction, 40 giving 0.4, independent of the device
        // range; it is started even when the settings writes were refused.
        float normalizedIntendedBrightness = intendedBrightnessFloat / 100.0f;
        if (checkIfShouldSet && !compareBrightness(realBrightness, brighterThanCurrent)) {
            return;
        }
        try {
            Settings.System.putInt(context.getContentResolver(), "screen_brightness_mode", 0);
            Settings.System.putInt(context.getContentResolver(), "screen_brightness", realBrightness);
        } catch (SecurityException securityException) {
            AppLogger.warn("DeviceManager", "SecurityException at setBrightness DeviceManager");
        }
        Intent brightnessIntent = new Intent(context, DummyBrightnessActivity.class);
        // Needed because the Context passed in need not be an Activity.
        brightnessIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        brightnessIntent.putExtra("brightness_value", normalizedIntendedBrightness);
        context.startActivity(brightnessIntent);
    }

    /**
     * Same pattern as setWifiState: the state is recorded first, 2 and 0 return the adapter
     * result, other values return true, and null resets to 1 and returns false.
     */
    public boolean setBluetoothState(Integer state) {
        if (state == null) {
            bluetoothState = 1;
            return false;
        }
        bluetoothState = state;
        if (state == 2) {
            return setBluetooth(true);
        }
        if (state == 0) {
            return setBluetooth(false);
        }
        return true;
    }

    /**
     * The LocationAdmin is made once from the factory and kept in securityHelper; its result is
     * returned unchanged.
     */
    public boolean applyEncryptionPolicy(boolean encrypt) {
        if (securityHelper == null) {
            securityHelper = DeviceManagerFactory.getInstance().createLocationManager(context);
        }
        return securityHelper.applyEncryption(encrypt);
    }

    /**
     * Passes the flag and instance straight to setCameraDisabled2; an unsupported device is logged
     * and the call returns normally.
     */
    public void allowCamera(boolean allow, Util.InstanceType instance) {
        try {
            adminManager.setCameraDisabled2(allow, instance);
        } catch (NotSupportedException e) {
            AppLogger.info("DeviceManager", "allowCamera is not supported for this device.");
        }
    }

    /**
     * Switches off sensor rotation first and then pins the user rotation to 0, the natural
     * orientation. A refused write is logged, and a write that already succeeded stays.
     */
    public void disableAutoRotation(Context context) {
        try {
            Settings.System.putInt(context.getContentResolver(), "accelerometer_rotation", 0);
            Settings.System.putInt(context.getContentResolver(), "user_rotation", 0);
        } catch (SecurityException localSecurityException) {
            AppLogger.warn("DeviceManager", "SecurityException at setUserRotation DeviceManager");
        }
    }

    /**
     * Delegates to the helper; unsupported devices are only logged at info level, so the caller
     * gets no signal.
     */
    public void setMaxFailedPasswordsNumberForWipe(int maxFailed, Util.InstanceType instance) {
        try {
            adminManager.setMaximumFailedPasswordsForWipe2(maxFailed, instance);
        } catch (NotSupportedException e) {
            AppLogger.info("DeviceManager", "setMaxFailedPasswordsNumberForWipe is not supported for this device.");
        }
    }

    /**
     * Applies the same percentage to seven streams, each scaled by its own maximum: in
     * AudioManager numbers music 3, notification 5, ring 2, alarm 4, system 1, DTMF 8 and voice
     * call 0. With checkCurrentVolume each stream can only be lowered, never raised.
     */
    public void setAllStreamVolumes(Context context, int percentage, boolean checkCurrentVolume) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        setStreamVolume(audioManager, 3, percentage, checkCurrentVolume);
        setStreamVolume(audioManager, 5, percentage, checkCurrentVolume);
        setStreamVolume(audioManager, 2, percentage, checkCurrentVolume);
        setStreamVolume(audioManager, 4, percentage, checkCurrentVolume);
        setStreamVolume(audioManager, 1, percentage, checkCurrentVolume);
        setStreamVolume(audioManager, 8, percentage, checkCurrentVolume);
        setStreamVolume(audioManager, 0, percentage, checkCurrentVolume);
    }

    /**
     * Rounds the target level down so the stream does not end above the percentage: a 7-step
     * maximum at 50% gives 3.5, set as 3. With the check, a stream at 5 of 7 (about 71%) is
     * lowered by a 50% request and left alone by an 80% one.
     */
    public void setStreamVolume(AudioManager audioManager, int streamType, int percentage, boolean checkCurrentVolume) {
        // With the check enabled, the volume is only changed when the intended percentage is below the current one
        if (!checkCurrentVolume || percentage < getVolumePercent(audioManager, streamType, audioManager.getStreamVolume(streamType))) {
            audioManager.setStreamVolume(streamType, (int) Math.floor(getVolumeLevel(audioManager, streamType, percentage)), 8);
        }
    }

    /**
     * Same seven streams as setAllStreamVolumes, each only raised through raiseStreamVolume.
     */
    public void raiseAllStreamVolumes(Context context, int percentage) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        raiseStreamVolume(audioManager, 3, percentage);
        raiseStreamVolume(audioManager, 5, percentage);
        raiseStreamVolume(audioManager, 2, percentage);
        raiseStreamVolume(audioManager, 4, percentage);
        raiseStreamVolume(audioManager, 1, percentage);
        raiseStreamVolume(audioManager, 8, percentage);
        raiseStreamVolume(audioManager, 0, percentage);
    }

    /**
     * Copies the array's strings in order. On a JSONException the entries read so far are kept. An
     * empty result, from an empty array or a failure on the first element, is replaced by this
     * app's own package, so the list returned is never empty.
     */
    public List<String> getAllowedApps(JSONArray array) {
        List<String> whitelistedApps = new ArrayList<>();
        try {
            for (int jsonArrayIndex = 0; jsonArrayIndex < array.length(); jsonArrayIndex++) {
                whitelistedApps.add(array.getString(jsonArrayIndex));
            }
        } catch (JSONException e) {
            AppLogger.error("DeviceManager", "JSONException in getAllowedApps: " + e.getMessage());
        }
        if (whitelistedApps.isEmpty()) {
            whitelistedApps.add(context.getPackageName());
        }
        return whitelistedApps;
    }

    /**
     * Returns false at once on API 21 and above without trying. Below that it calls
     * ConnectivityManager.setMobileDataEnabled through reflection; getDeclaredMethod finds it
     * whatever its visibility and setAccessible lets invoke reach it. True means only that the
     * call returned; each reflection failure is logged and gives false.
     */
    public boolean setMobileNetworkEnabled(boolean allow) {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                return false;
            }
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Method dataMtd = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", new Class[]{Boolean.TYPE});
            dataMtd.setAccessible(true);
            dataMtd.invoke(connectivity, new Object[]{Boolean.valueOf(allow)});
            return true;
        } catch (NoSuchMethodException e) {
            AppLogger.error("DeviceManager", "NoSuchMethodException in allowMobileNetwork ");
        } catch (IllegalAccessException e) {
            AppLogger.error("DeviceManager", "IllegalAccessException in allowMobileNetwork ");
        } catch (InvocationTargetException e2) {
            AppLogger.error("DeviceManager", "InvocationTargetException in allowMobileNetwork ");
        }
        return false;
    }

    /**
     * Returns the stored value as is, in the device's raw brightness units rather than a
     * percentage, or -1 when the setting is missing.
     */
    public int getScreenBrightness(Context context) {
        try {
            return Settings.System.getInt(context.getContentResolver(), "screen_brightness");
        } catch (Settings.SettingNotFoundException e) {
            AppLogger.errorWithThrowable("DeviceManager", "SettingNotFoundException", e);
            return -1;
        }
    }

    /**
     * Mobile bytes received since boot; 0 on a SecurityException.
     */
    public long getBytesReceivedNetwork() {
        try {
            return 0 + TrafficStats.getMobileRxBytes();
        } catch (SecurityException e) {
            AppLogger.warn("DeviceManager", "SecurityException at getBytesReceivedNetwork DeviceManager");
            return 0;
        }
    }

    /**
     * A null request resets the state to 1 and returns false; any other value is stored and then
     * NotSupportedException is thrown, so getExtraState can report requests no code carried out.
     */
    public boolean setExtraState(Integer state) throws NotSupportedException {
        if (state == null) {
            extraState = 1;
            return false;
        }
        extraState = state;
        throw new NotSupportedException();
    }

    /**
     * Bytes received on every non-mobile interface since boot, counted as Wi-Fi: 9,000,000 total
     * with 2,500,000 mobile gives 6,500,000. A SecurityException gives 0.
     */
    public long getBytesReceivedWiFi() {
        long wifiBytesReceived = 0;
        try {
            long wifiBytesReceived2 = 0 + TrafficStats.getTotalRxBytes();
            return wifiBytesReceived2 - TrafficStats.getMobileRxBytes();
        } catch (SecurityException e) {
            AppLogger.warn("DeviceManager", "SecurityException at getBytesReceivedWiFi DeviceManager");
            return wifiBytesReceived;
        }
    }

    /**
     * Mobile bytes sent since boot; 0 on a SecurityException.
     */
    public long getBytesSentNetwork() {
        long bytesSentSIM = 0;
        try {
            return 0 + TrafficStats.getMobileTxBytes();
        } catch (SecurityException e) {
            AppLogger.warn("DeviceManager", "SecurityException at getBytesSentNetwork DeviceManager");
            return bytesSentSIM;
        }
    }

    /**
     * PARENT instances are refused. An unchanged value returns true without touching the helper. A
     * change is saved to preferences first, and if the save is refused the method returns false
     * before the helper runs. If the helper then reports the device unsupported, the result is
     * false while the saved preference keeps the new value. Example: stored false, request true,
     * save accepted, and the helper's result is returned.
     */
    public boolean setRequireDeviceEncryption(boolean required, Util.InstanceType instanceType) throws NotSupportedException {
        if (instanceType == Util.InstanceType.PARENT) {
            throw new NotSupportedException();
        } else if (required != devicePolicy.isEncryptionRequired()) {
            boolean allowed = devicePolicy.saveEncryptionRequired(required);
            if (!allowed) {
                return false;
            }
            try {
                return adminManager.requireStorageEncryption(required, instanceType);
            } catch (NotSupportedException e) {
                AppLogger.info("DeviceManager", "setRequireDeviceEncryption is not supported for this device.");
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * The static getters return the last value any instance recorded, 1 until a setter has run.
     */
    public static int getExtraState() {
        return extraState;
    }

    public static int getMobileDataState() {
        return mobileDataState;
    }

    public static int getWifiState() {
        return wifiState;
    }

    /**
     * Absolute level as a percentage of the stream's maximum: 5 of 15 gives 33.3. The division is
     * in float, so a maximum of 0 yields Infinity or NaN rather than an exception.
     */
    private float getVolumePercent(AudioManager audioManager, int streamType, int absoluteVolume) {
        return (((float) absoluteVolume) * 100.0f) / ((float) audioManager.getStreamMaxVolume(streamType));
    }

    /**
     * Inverse of getVolumePercent before rounding: 40% of a 15-step maximum gives 6.0, and each
     * caller chooses floor or ceil.
     */
    private float getVolumeLevel(AudioManager audioManager, int streamType, int percentage) {
        return (((float) percentage) * ((float) audioManager.getStreamMaxVolume(streamType))) / 100.0f;
    }

    /**
     * Fixed location check; the empty string for not found matches the other two probes in
     * getRootStatus.
     */
    private String findSuperuserApk() {
        if (new File("/system/app/Superuser.apk").exists()) {
            return "/system/app/Superuser.apk";
        }
        return "";
    }

    public static boolean getReady() {
        return ready;
    }

    public static int getBluetoothState() {
        return bluetoothState;
    }

    /**
     * From here on most setters refuse with NotSupportedException; the ones that act or forward
     * are commented where they appear.
     */
    public boolean setSmsDisabled(boolean sms, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /**
     * Accepts any policy and returns true without reading it.
     */
    public boolean applyJsonPolicy(JSONObject jsonObject) {
        return true;
    }

    /**
     * Hands on to setSmsSendReceive, so an override there also serves this name; without one both
     * throw.
     */
    public boolean setCallsDisabled(boolean calls, Util.InstanceType instance) throws NotSupportedException {
        return setSmsSendReceive(calls, instance);
    }

    public boolean setMmsDisabled(boolean disabled, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setUsbDisabled(boolean usb, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean isPackageBlocked(String packages, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setMicrophoneDisabled(boolean mic, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /**
     * Hands on to setTimeZone, passing the string through unchanged; without an override of
     * setTimeZone this throws.
     */
    public void setDefaultLauncher(String packages, Util.InstanceType instance) throws NotSupportedException {
        setTimeZone(packages, instance);
    }

    /**
     * Hands on to setNonMarketAppsAllowed; setAllowNonGooglePlayApps also reaches it through this
     * method.
     */
    public boolean setSdCardDisabled(boolean disabled, Util.InstanceType instance) throws NotSupportedException {
        return setNonMarketAppsAllowed(disabled, instance);
    }

    public boolean addApnSetting(String name, String apn, String port, String mcc, String mnc) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setBackupDisabled(boolean disable, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean applyNetworkPolicy(JSONObject jsonObject) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setLocationDisabled(boolean isLocationDisabled, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /**
     * WifiManager answers directly. setWifiState and setPrimaryPolicy both end here, but only
     * setWifiState records the state.
     */
    public boolean setWifiEnabled(boolean enabled) {
        return wifiManager.setWifiEnabled(enabled);
    }

    public boolean setVpnDisabled(boolean vpn, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void addWifiWhitelist(List<String> networks) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void clearPasswordPolicy() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setFactoryResetDisabled(boolean disable, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /**
     * The base manager reports no screen-lock support here and no active admin further down; only
     * overrides change these answers.
     */
    public boolean isScreenLockSupported() {
        return false;
    }

    /**
     * Hands on to allowPrinting with the flag unchanged.
     */
    public boolean setBluetoothDisabled(boolean bluetooth, Util.InstanceType instance) throws NotSupportedException {
        return allowPrinting(bluetooth, instance);
    }

    /**
     * One of the few base setters that acts: the helper applies the restriction and its result is
     * returned.
     */
    public boolean setRestrictionApplied(boolean isRestrictionApplied, Util.InstanceType instance) {
        return adminManager.applyRestriction(isRestrictionApplied, instance);
    }

    public void setNfcDisabled(boolean nfc, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setAdbDisabled(boolean adbDisabled, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();

    }

    public boolean isDeviceAdminActive() {
        return false;
    }

    public boolean setAirplaneModeDisabled(boolean airplaneMode, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean isDeviceOwner() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setTetheringDisabled(boolean tethering, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void wipeDevice() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setUnknownSourcesDisabled(boolean disable, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setStatusBarExpandDisabled(boolean disable, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setAppsHidden(List<String> packages, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setWifiDisabled(boolean wifi, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setAppsSuspended(List<String> packages, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setTimeChangeDisabled(boolean disable, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setCopyPasteDisabled(boolean disable, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void powerOff() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setSettingsLocked(boolean locked, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void reboot() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setUserAddDisabled(boolean disable, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setScreenCaptureDisabled2(boolean disabled) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void resetPasswordToken() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setAccountsDisabled(boolean disabled, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /**
     * Another acting setter: the grant goes to the helper, its result is returned and its
     * exception reaches the caller.
     */
    public boolean setAppPermissionGranted(String packageName, String permission) throws NotSupportedException {
        return adminManager.grantPermission(packageName, permission);
    }

    public boolean setPrintingDisabled(boolean disabled, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setOtaUpdatesDisabled(boolean disable, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean isSecurityLoggingEnabled(Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setDataRoamingDisabled(boolean disabled, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setBlockedUrls(List<String> urls, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setPasswordExpiration(long timeout, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setOverrideApnsDisabled(boolean disabled, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();

    }

    /**
     * Forwards to addExchangeConfiguration; likewise setDisallowedApps, applyBrowserPolicy and
     * setAppsWhitelisted below each go to one of the other Exchange configuration methods.
     */
    public void applyWebFilter(JSONObject jsonObject, Util.InstanceType instance) throws NotSupportedException {
        addExchangeConfiguration(jsonObject, instance);
    }

    public void setDisallowedApps(JSONArray array, Util.InstanceType instance) throws NotSupportedException {
        addMultipleExchangeConfiguration(array, instance);
    }

    /**
     * Does nothing in the base manager and throws nothing.
     */
    public void setAutoRotationLocked(boolean locked) {
    }

    public boolean setCellularDataDisabled(boolean disabled, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void addPreferredActivity(IntentFilter filter, ComponentName activityName) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void reopenKioskIfDropped() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setDeviceOwnerName(String ownerName, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void clearDeviceOwner() throws NotSupportedException {
        throw new NotSupportedException();
    }

    /**
     * Hands on to allowAirplaneMode.
     */
    public void setKeyguardDisabled(boolean disable, Util.InstanceType instance) throws NotSupportedException {
        allowAirplaneMode(disable, instance);
    }

    public boolean setLockScreenTimeout(Integer timeout, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setVerifyAppsEnabled(boolean enabled, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setAdminWifiSharingDisallowed(boolean disallowed, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setSafeBootDisabled(boolean safeBootDisabled, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setWhitelistedApps(JSONArray array) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setDeviceName(String deviceName) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setHomeButtonDisabled(boolean disabled, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void applyBrowserPolicy(JSONObject jsonObject, boolean enabled, Util.InstanceType instance) throws NotSupportedException {
        deleteExchangeConfiguration(jsonObject, enabled, instance);
    }

    public boolean setAppInstallBlocked(String packages, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setAppsWhitelisted(JSONArray packages, Util.InstanceType instance) throws NotSupportedException {
        deleteMultipleExchangeConfiguration(packages, instance);
    }

    public void setProfileTimeout(Integer timeoutSeconds) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setVolumeButtonsDisabled(boolean disabled, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setDeviceLocked(Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setDefaultWifiSsid(String ssid, boolean enabled) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setDeviceEncryptionRequired(boolean required, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean isUsbDebuggingEnabled() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setPasswordQuality(int quality) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /**
     * Hands on to allowCrashReport.
     */
    public boolean setScreenBrightnessLocked(boolean locked, Util.InstanceType instance) throws NotSupportedException {
        return allowCrashReport(locked, instance);
    }

    public void reportComplianceStatus() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setKioskPackages(String... packages) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setMockLocationDisabled(boolean disabled, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setCameraLocked(boolean locked, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setHostname(String hostname) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setMicMuted(boolean muted, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void clearPasscode() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setWallpaperChangeDisabled(boolean disabled, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setShutdownDisabled(boolean disabled, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setNetworkResetDisabled(boolean disabled, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /**
     * Returns the current helper, which setScreenSharing replaces if it was null.
     */
    public AndroidHelper getScreenShareManager() {
        return screenShareManager;
    }

    public boolean setSmsBlocked(String packages, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setLauncherLocked(boolean locked, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /**
     * These six refuse outright, but four are also reached from elsewhere: setVoiceDisabled from
     * allowFirmwareRecovery, setRebootDisabled from setGoogleBackup, setSystemAppsHidden from
     * setPermissionGrantStates and applyAppPolicy from setProxy.
     */
    public boolean setVoiceDisabled(boolean voice, Util.InstanceType instance) throws NotSupportedException { throw new NotSupportedException(); }
    public boolean setBackgroundDataDisabled(boolean disabled, Util.InstanceType instance) throws NotSupportedException { throw new NotSupportedException(); }
    public boolean setRebootDisabled(boolean disabled, Util.InstanceType instance) throws NotSupportedException { throw new NotSupportedException(); }
    public boolean setSystemAppsHidden(List<String> list, Util.InstanceType instance) throws NotSupportedException { throw new NotSupportedException(); }
    public void applyAppPolicy(JSONObject jsonObject, Util.InstanceType instance) throws NotSupportedException { throw new NotSupportedException(); }
    public boolean setSilentMode(boolean enabled, Util.InstanceType instance) throws NotSupportedException { throw new NotSupportedException(); }

    // ---- Some subclasses override these (DeviceOwnerManager, SamsungDeviceManager2); the
    // named methods above and below hand on to them. Without an override they refuse.

    /** Airplane mode allowed (true) or not. */
    public void allowAirplaneMode(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Printing allowed (true) or not. */
    public boolean allowPrinting(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Lock task features (DevicePolicyManager.LOCK_TASK_FEATURE_* flags). */
    public void setLockTaskFeatureFlags(int features) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Screen-off timeout in seconds; by default through the system setting. */
    public void applyScreenOffTimeout(int seconds, Util.InstanceType instance) throws NotSupportedException {
        // Inherits setScreenOffTimeout's API 30 refusal and its write-permission check;
        // setScreenTimeout reaches it too.
        setScreenOffTimeout(seconds, instance);
    }

    /** Time zone by its id. */
    public void setTimeZone(String timeZoneId, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Crash and error reports (system error dialogs) allowed (true) or not. */
    public boolean allowCrashReport(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Packages kept off metered data. */
    public void applyMeteredDataDisabledPackages(List<String> packages, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void keepPackagesOffMeteredData(List<String> packages, Util.InstanceType instance) throws NotSupportedException {
        // Both this method and setMeteredDataDisabledPackages land on
        // applyMeteredDataDisabledPackages.
        applyMeteredDataDisabledPackages(packages, instance);
    }

    /** NFC state changes allowed (true) or not. */
    public boolean allowNfcStateChange(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** NFC on (true) or off. */
    public boolean setNfcOn(boolean on, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Developer mode allowed (true) or not. */
    public boolean allowDeveloperMode(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Firmware recovery (safe boot) allowed (true) or not; by default setVoiceDisabled carries it. */
    public boolean allowFirmwareRecovery(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        return setVoiceDisabled(allowed, instance);
    }

    /** Drops the Exchange accounts that were deleted on the device or never came up. */
    public void removeDeletedOrPendingExchangeConfigs() throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Adds one Exchange account configuration. */
    public void addExchangeConfiguration(JSONObject configuration, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Applies a list of Exchange account configurations. */
    public void addMultipleExchangeConfiguration(JSONArray configurations, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Removes one Exchange account configuration. */
    public void deleteExchangeConfiguration(JSONObject configuration, boolean multiple, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Removes a list of Exchange account configurations. */
    public void deleteMultipleExchangeConfiguration(JSONArray configurations, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    // ---- Further members the callers use; each hands on to the method that carries it here.

    public boolean setStatusBarDisabled(boolean disabled, Util.InstanceType instance) throws NotSupportedException {
        // Hands on to setMobileNetworkDisabled; setAllowMobileNetworkConfig and
        // setWifiState(boolean, instance) also come through here, so one override of
        // setMobileNetworkDisabled serves all three.
        return setMobileNetworkDisabled(disabled, instance);
    }

    /** Mobile network configuration allowed (true) or not. */
    public boolean setMobileNetworkDisabled(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setDelegatedRestriction(boolean disabled, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setDelegatedPolicy(boolean disabled, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setStringRestriction(String value, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Minimum Wi-Fi security ("open", "wep", "wpa", ...). */
    public boolean setNetworkResetDisabled(String securityName, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setTetheringEnabled(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        // Start of the tethering chain: setTethering calls this, this calls allowTetheringConfig,
        // then setTetheringDisabledNew, then setTetheringAllowed. An override at any link serves
        // every name before it.
        return allowTetheringConfig(allowed, instance);
    }

    public void setScreenTimeout(int seconds, Util.InstanceType instance) throws NotSupportedException {
        applyScreenOffTimeout(seconds, instance);
    }

    /**
     * Hands on to setLockTaskFeatureFlags, which refuses unless overridden.
     */
    public void setLockTaskFeatures(int features) throws NotSupportedException {
        setLockTaskFeatureFlags(features);
    }

    /** The lock task allowlist, through the checker. */
    public void setLockTaskPackages(String... packages) throws NotSupportedException {
        // Goes to whichever checker createDeviceChecker chose, so the outcome depends on the API
        // level at construction.
        deviceChecker.setLockTaskPackages(packages);
    }

    public void setMeteredDataDisabledPackages(List<String> packages, Util.InstanceType instance) throws NotSupportedException {
        applyMeteredDataDisabledPackages(packages, instance);
    }

    public boolean setNfcAllowed(Boolean on, Util.InstanceType instance) throws NotSupportedException {
        // A null request counts as off: null and false both reach setNfcOn as false.
        return setNfcOn(on != null && on, instance);
    }

    public boolean setDeveloperMode(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        // Together with setAllowFirmwareRecovery and
        // removeManuallyDeletedOrPendingExchangeConfigs, a plain forward to the matching method
        // above.
        return allowDeveloperMode(allowed, instance);
    }

    public boolean setAllowFirmwareRecovery(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        return allowFirmwareRecovery(allowed, instance);
    }

    public void removeManuallyDeletedOrPendingExchangeConfigs() throws NotSupportedException {
        removeDeletedOrPendingExchangeConfigs();
    }

    public boolean activateSystemApps(Util.InstanceType instance) throws NotSupportedException {
        // Hands on to isSecurityLoggingEnabled and returns its answer; without an override it
        // throws.
        return isSecurityLoggingEnabled(instance);
    }

    public void addBlockedUrls(List<String> urls, Util.InstanceType instance) throws NotSupportedException {
        setBlockedUrls(urls, instance);
    }

    public boolean setAdminRemovable(boolean removable, Util.InstanceType instance) throws NotSupportedException {
        // This and each setter down to setRecommendedProxy calls one differently named setter
        // above, so it behaves as that setter does; in the base every one of them ends in
        // NotSupportedException.
        return setPrintingDisabled(removable, instance);
    }

    public boolean setAllowBluetoothCall(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        return setOtaUpdatesDisabled(allowed, instance);
    }

    public boolean setAllowBluetoothDataSharing(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        return setDataRoamingDisabled(allowed, instance);
    }

    public boolean setAllowConfigWifi(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        return setDeviceEncryptionRequired(allowed, instance);
    }

    public boolean setAllowCrossProfileCopyPaste(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        return setMockLocationDisabled(allowed, instance);
    }

    public void setAllowDataRoaming(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        setCameraLocked(allowed, instance);
    }

    public boolean setAllowFactoryReset(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        return setLauncherLocked(allowed, instance);
    }

    public boolean setAllowMobileNetworkConfig(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        return setStatusBarDisabled(allowed, instance);
    }

    public boolean setAllowNonGooglePlayApps(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        return setSdCardDisabled(allowed, instance);
    }

    public void setAllowVolume(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        setSettingsLocked(allowed, instance);
    }

    public boolean setAndroidUpdatesAllowed(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        return setVerifyAppsEnabled(allowed, instance);
    }

    public boolean setAutomaticTime(boolean automatic, Util.InstanceType instance) throws NotSupportedException {
        return setCellularDataDisabled(automatic, instance);
    }

    public boolean setDataSaving(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        return setMicMuted(allowed, instance);
    }

    public boolean setDisallowSharingWifi(boolean disallowed, Util.InstanceType instance) throws NotSupportedException {
        return setAdminWifiSharingDisallowed(disallowed, instance);
    }

    public boolean setGoogleBackup(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        return setRebootDisabled(allowed, instance);
    }

    public boolean setMinWifiSecurityTo(String securityName, Util.InstanceType instance) throws NotSupportedException {
        return setNetworkResetDisabled(securityName, instance);
    }

    public void setProxy(JSONObject proxy, Util.InstanceType instance) throws NotSupportedException {
        applyAppPolicy(proxy, instance);
    }

    public void setRecommendedProxy(Util.InstanceType instance) throws NotSupportedException {
        setDeviceLocked(instance);
    }

    /**
     * Unlike its neighbours this one acts in the base: setRequireDeviceEncryption saves the
     * preference and calls the helper, and throws only for PARENT instances.
     */
    public boolean setRequireStorageEncryption(boolean required, Util.InstanceType instance) throws NotSupportedException {
        return setRequireDeviceEncryption(required, instance);
    }

    public void setRoamingVoiceCalls(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        setAdbDisabled(allowed, instance);
    }

    public boolean setSBeamAllowed(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        return setAirplaneModeDisabled(allowed, instance);
    }

    public boolean setWifiDirectAllowed(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        return setAccountsDisabled(allowed, instance);
    }

    public boolean setScreenCaptureDisabled(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        return setTetheringDisabled(allowed, instance);
    }

    public boolean setTethering(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        return setTetheringEnabled(allowed, instance);
    }

    // Tethering allowed (true) or not, under each name a subclass carries it: each hands on to
    // the next until one is overridden.
    public boolean allowTetheringConfig(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        return setTetheringDisabledNew(allowed, instance);
    }

    public boolean setTetheringDisabledNew(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        return setTetheringAllowed(allowed, instance);
    }

    public boolean setTetheringAllowed(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        // End of the tethering chain; overriding here serves all five names.
        throw new NotSupportedException();
    }

    public boolean setTetheringDisabledPlaceholder(boolean disabled, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setRestrictionAppliedPlaceholder(boolean applied, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Apps from outside Google Play (unknown sources) allowed (true) or not. */
    public boolean setNonMarketAppsAllowed(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** SMS allowed (true) or not. */
    public boolean setSmsSendReceive(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Date and time changes by the user allowed (true) or not. */
    public boolean setDateTimeChangeEnabled(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /** Leaves the vendor kiosk that enrollment forced. */
    public void enrollmentForce() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setUsbDebuggingEnabled(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        // This and the next two forward to refusing setters: setTimeChangeDisabled,
        // setSystemAppsHidden and isPackageBlocked.
        return setTimeChangeDisabled(allowed, instance);
    }

    public boolean setPermissionGrantStates(List<String> grants, Util.InstanceType instance) throws NotSupportedException {
        return setSystemAppsHidden(grants, instance);
    }

    public boolean setSystemUpdatePolicy(String policy, Util.InstanceType instance) throws NotSupportedException {
        return isPackageBlocked(policy, instance);
    }

    /** Raises every stream to at least the given percentage; null leaves the volumes alone. */
    public void setStreamVolumeMin(Context context, Integer percentage) {
        if (percentage != null) {
            raiseAllStreamVolumes(context, percentage);
        }
    }

    /** Mobile network use allowed (true) or not. */
    public boolean setWifiState(boolean allowed, Util.InstanceType instance) throws NotSupportedException {
        // Overload of the Integer setWifiState: this one records no state and goes through
        // setStatusBarDisabled to setMobileNetworkDisabled.
        return setStatusBarDisabled(allowed, instance);
    }

    /** Only secure VPN connections (true) or any. */
    public boolean setWifiEnabled(boolean onlySecure, Util.InstanceType instance) throws NotSupportedException {
        // Overload of setWifiEnabled(boolean) that never reaches WifiManager; it goes to
        // setBackupDisabled.
        return setBackupDisabled(onlySecure, instance);
    }

    /**
     * A null percentage leaves every stream alone; with onlyLower true streams can only be turned
     * down.
     */
    public void setStreamVolume(Context context, Integer percentage, boolean onlyLower) {
        if (percentage != null) {
            setAllStreamVolumes(context, percentage, onlyLower);
        }
    }

    public boolean setWifi(Integer state) {
        // Same as setWifiState(Integer), including the recorded state and the null handling.
        return setWifiState(state);
    }

    public void setKioskCheckInterval(Integer seconds) throws NotSupportedException {
        // Hands on to setProfileTimeout, which refuses unless overridden; a null interval is
        // passed through.
        setProfileTimeout(seconds);
    }

    /**
     * The kiosk policy (JSON), or null/empty for none: the managers' kiosk entry (setDefaultWifiSsid)
     * checks it and opens or tears down the kiosk; single-app mode keeps lock task when it is off.
     */
    public void setKioskMode(String kioskPolicy, boolean singleApp) throws NotSupportedException {
        // In the base setDefaultWifiSsid throws, so kiosk mode needs a subclass override.
        setDefaultWifiSsid(kioskPolicy, singleApp);
    }

    /** Force login on: the device stays in the agent until the user logs in; off releases it. */
    public void setForceLogin(boolean forceLogin) throws NotSupportedException {
        // Both branches reach refusing methods in the base: on goes through lockDeviceToForceLogin
        // to wipeDevice, off goes to clearPasswordPolicy.
        if (forceLogin) {
            lockDeviceToForceLogin();
        } else {
            clearPasswordPolicy();
        }
    }

    public void lockDeviceToForceLogin() throws NotSupportedException {
        // Hands on to wipeDevice; overriding this method keeps setForceLogin(true) from reaching
        // it.
        wipeDevice();
    }

    /** Removes the VPN profile the agent set up. */
    public boolean removeVpnSettings() throws NotSupportedException {
        // Hands on to isUsbDebuggingEnabled and returns its answer; without an override it throws.
        return isUsbDebuggingEnabled();
    }

    /** The lock state as a flag: locked (true) keeps the device in the agent, false releases it. */
    public void setLockState(boolean locked) {
        // On goes to lockDeviceWithKiosk without retry, off to unlockDeviceKiosk; neither throws
        // here, and the on path does nothing without usage-stats access.
        if (locked) {
            lockDeviceWithKiosk(false);
        } else {
            unlockDeviceKiosk();
        }
    }

    /** The agent left lock task mode: it is recorded and the kiosk is set up again if it is on. */
    public void handleLockTaskExit() throws NotSupportedException {
        // Only the relaunch happens here, with retry on; nothing else is written. If usage-stats
        // access is missing, lockDeviceWithKiosk returns without relaunching.
        if (isKioskModeActive()) {
            lockDeviceWithKiosk(true);
        }
    }

    /** The agent's kiosk (or a locked-out state) is on. */
    public boolean isKioskModeActive() {
        // Reads the lock-state and locked-out flags; the kiosk-active flag that
        // lockDeviceWithKiosk writes is not consulted.
        return devicePolicy.isLockStateEnabled() || devicePolicy.isLockedOutDevice();
    }

    /** Wi-Fi (0 off, 1 unconfigured, 2 on). */
    public static int getPrimaryPolicyState() {
        // Same field as getWifiState, under another name.
        return wifiState;
    }

    /** Bluetooth (0 off, 1 unconfigured, 2 on). */
    public static int getSecondaryPolicyState() {
        // Same field as getBluetoothState, under another name.
        return bluetoothState;
    }

    public boolean setPrimaryPolicy(boolean on) {
        // Toggles Wi-Fi directly without recording wifiState, unlike setWifiState.
        return setWifiEnabled(on);
    }

    public boolean setSecondaryPolicy(boolean on) {
        // Toggles Bluetooth directly without recording bluetoothState, unlike setBluetoothState.
        return setBluetooth(on);
    }

    /**
     * The restriction agent version 183 set itself; only managers that set it know how to lift
     * it, the others refuse.
     */
    public void setLegacyRestriction(boolean restricted) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /**
     * Restrictions set by agent versions before 190; only managers that set them know how to
     * reset them, the others refuse.
     */
    public void resetRestrictions() throws NotSupportedException {
        throw new NotSupportedException();
    }
}
