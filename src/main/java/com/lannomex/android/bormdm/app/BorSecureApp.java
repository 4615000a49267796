/*
 * Boots the device-management agent inside the app process and wires up the receivers and
 * background work it needs. onCreate picks a path by Android version and by whether user storage
 * is unlocked. A direct-boot start with locked storage sets managed mode and runs only startAgent.
 * Otherwise startAgent runs, followed on Android R and later by onBootCompleted and Firebase
 * setup. startAgent loads preferences and logging, stops early inside the ":acra" process, sets up
 * crash reporting, and registers receivers only when Util.isLockedDown is true. onBootCompleted
 * fills the shared helper fields through initServices before running its steps in a fixed order,
 * because those steps read the fields.
 */
package com.lannomex.android.bormdm.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.UserManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;
import com.lannomex.android.bormdm.app.crypto.PRNGFixes;
import com.lannomex.android.bormdm.app.location.LocationProviderStateReceiver;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.connectivity.ConnectivityReceiver;
import com.lannomex.android.bormdm.app.management.device.ExternalStorageReceiver;
import com.lannomex.android.bormdm.app.receivers.SimChangedReceiver;
import com.deskcenter.mobile.R;
import com.facebook.stetho.Stetho;
import com.google.firebase.FirebaseApp;

import app.devicepolicy.DeviceManager;
import app.devicepolicy.SystemDeviceManager;
import app.devicestate.DeviceStateReporter;
import enrollment.ActivityNavigator;
import enterprise.EnterpriseManager;
import app.network.SecureConnectionManager;
import app.network.SyncManager;
import app.permission.PermissionHelper;
import app.policy2.PolicyManager;
import screen.ScreenOnReceiver;
import screen.UserPresentReceiver;

import java.io.FileInputStream;
import java.io.InputStream;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Configures ACRA to PUT JSON crash reports with basic authentication and to show a toast. None of
 * this applies until ACRA.init runs in setUpCrashReporting.
 */
@ReportsCrashes(
        formUri = "https://mdm-vendor.example/acra/acra-mdm/_design/acra-storage/_update/report",
        httpMethod = HttpSender.Method.PUT,
        formUriBasicAuthLogin = "ACRA_LOGIN_PLACEHOLDER",
        formUriBasicAuthPassword = "ACRA_PASSWORD_PLACEHOLDER",
        reportType = HttpSender.Type.JSON,
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text,
        buildConfigClass = BuildConfig.class
)
public class BorSecureApp extends Application {

    /**
     * Set in onCreate before startAgent runs. startBackgroundSync and refreshDeviceState use it,
     * and both need it to be non-null.
     */
    private AndroidHelper controller;
    /**
     * This field and the next two are assigned only in initServices. They therefore stay null on
     * the direct-boot path, where onBootCompleted never runs.
     */
    private DeviceManager lockController;
    private ActivityNavigator configSync;
    private DeviceStateReporter policyEnforcer;
    /**
     * Assigned at the start of startAgent. setUpCrashReporting, isValidServer and
     * initializeRegisters all read it afterwards.
     */
    private PrefManager settings;

    /**
     * Refers to this Application object. onBootCompleted and initServices use it as their context.
     */
    private Context context = this;

    /**
     * Runs startCallListener on a new thread so initializeRegisters, which runs during onCreate,
     * does not wait on it.
     */
    public void startBackgroundSync() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                controller.startCallListener();
            }
        }).start();
    }

    /**
     * Builds each helper only when it is still null, so a repeat call keeps the existing
     * instances. settings normally already exists from startAgent and must exist before
     * ActivityNavigator is built, since that constructor takes it.
     */
    private void initServices(Context context) {
        if (policyEnforcer == null) {
            policyEnforcer = ManagerFactory.getInstance().createAppManager(context);
        }
        if (settings == null) {
            settings = new PrefManager(context);
        }
        if (controller == null) {
            controller = new AndroidHelper(context);
        }
        if (lockController == null) {
            lockController = ManagerFactory.getInstance().getDeviceManager(context);
        }
        if (configSync == null) {
            configSync = new ActivityNavigator(context, settings);
        }
    }

    /**
     * Returns true when DeviceSettingsBase is enabled, or when the stored server URL exactly
     * equals one of two fixed strings. The match is plain equals, so the same URL with a trailing
     * "/" gives false. Any exception is logged and the result stays false.
     */
    private boolean isValidServer() {
        boolean knownServer = false;
        try {
            DeviceSettingsBase deviceSettingsBase = new DeviceSettingsBase();
            if (deviceSettingsBase.isEnabled()) {
                return true;
            }

            String serverUrl = settings.getServerUrl();
            if (serverUrl != null) {
                if (serverUrl.equals("https://mdm-vendor.example") ||
                        serverUrl.equals("https://mean.mdm-vendor.example") ) {
                    knownServer = true;
                }
            }
        } catch (Exception e) {
            AppLogger.error(BorSecureApp.class.getSimpleName(), "Unexpected error", e);
        }
        return knownServer;
    }

    private Activity currentActivity = null;

    /**
     * Skipped when DeviceSettingsBase is enabled or managed mode is on, and managed mode is on
     * after a locked direct-boot start. Otherwise it starts ACRA and attaches identifying custom
     * fields. Each optional field is added only when it is non-null and non-empty.
     */
    @SuppressLint("HardwareIds")
    private void setUpCrashReporting() {
        try {
            DeviceSettingsBase deviceSettingsBase = new DeviceSettingsBase();
            if (deviceSettingsBase.isEnabled() || Util.isManagedMode()) {
                // Crash reporting stays off in these modes
                return;
            }
            ACRA.init(this);

            final int SDK_INT = Build.VERSION.SDK_INT;

            String deviceId = null, phone = null;

            String _serverUrl = Util.getServerUrl(getApplicationContext());
            String username = settings.getUserName();

            PermissionHelper pm = new PermissionHelper(this);
            boolean permission = pm.checkPhoneState();

            if (permission) {
                TelephonyManager telephonyManager =
                        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                try {
                    // getDeviceId can throw SecurityException. Catching it here keeps the
                    // phone-number lookup and the other fields going.
                    deviceId = telephonyManager.getDeviceId();
                } catch (SecurityException e) {
                    AppLogger.error(BorSecureApp.class.getSimpleName(), "getDeviceId exception some privileged permission issues", e);
                }

                // Below Android R the phone-state permission alone is enough to read the line
                // number. From R on, the code also requires the phone-numbers and SMS permission
                // checks.
                if (SDK_INT < Build.VERSION_CODES.R) {
                    phone = telephonyManager.getLine1Number();
                } else if (pm.checkPhoneNumbers() && pm.checkSms()) {
                    phone = telephonyManager.getLine1Number();
                }
            }

            SecureConnectionManager secureConnectionManager = new SecureConnectionManager(this);
            String ssid = secureConnectionManager.getWifiSsid();

            if (_serverUrl != null) {
                ACRA.getErrorReporter().putCustomData("server_url", _serverUrl);
            }

            if (username != null && !username.isEmpty()) {
                ACRA.getErrorReporter().putCustomData("username", username);
            }

            if (deviceId != null && !deviceId.isEmpty()) {
                ACRA.getErrorReporter().putCustomData("imei", deviceId);
            }

            if (ssid != null && !ssid.isEmpty()) {
                // The SSID can come back wrapped in quotes. For example "\"Office\"" becomes
                // "Office" before it is stored.
                ssid = ssid.replaceAll("\"", "");
                ACRA.getErrorReporter().putCustomData("wifi", ssid);
            }

            if (phone != null && !phone.isEmpty()) {
                ACRA.getErrorReporter().putCustomData("phone", phone);
            }

            ACRA.getErrorReporter().putCustomData("flavor", new DeviceSettingsBase().getFlavorName());

            ACRA.getErrorReporter().putCustomData("device_api_type", Util.getDeviceManagementMode(this));

        } catch (Exception e) {
            // An exception here drops the remaining custom fields. ACRA stays initialised if
            // ACRA.init already succeeded.
            AppLogger.error(BorSecureApp.class.getSimpleName(), "Unexpected error", e);
        }
    }

    /**
     * Builds the PolicyManager with the device-protected storage context and applies policies on a
     * new thread. A failure is logged and also sent through ACRA.
     */
    private void applyPolicies() {
        final PolicyManager policyManager = new PolicyManager(Util.getDeviceProtectedContext(this));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    policyManager.applyPolicies(true);
                } catch (Exception ex) {
                    AppLogger.error(BorSecureApp.class.getSimpleName(), "At apply policies: " + ex.getMessage(), ex);
                    Util.reportExceptionToAcra(ex, BorSecureApp.this);
                }
            }
        }).start();

    }

    /**
     * Any exception is downgraded to a warning so the rest of onBootCompleted still runs.
     */
    private void refreshDeviceState() {
        try {
            controller.ensureAlwaysRunningService(false);
        } catch (Exception e) {
            AppLogger.warn(BorSecureApp.class.getSimpleName(), "Unexpected error: " + e.getMessage());
        }
    }

    /**
     * Acts only on Android R or later, when this is a company-owned work profile and settings
     * record that the parent was device owner. In that case it stores the "DOWP_TO_COPE"
     * migration, flags it for sending and syncs at once. It repeats on every boot while those
     * conditions hold.
     */
    private void handleDeviceOwnerMigration(Context context) {
        final int SDK_INT = Build.VERSION.SDK_INT;

        boolean isParentDeviceOwner = settings.isParentDeviceOwner();
        boolean isWorkProfile = Util.isCompanyOwnedWorkProfile(context);

        if (SDK_INT >= Build.VERSION_CODES.R && isWorkProfile && isParentDeviceOwner) {
            settings.setMigrationInfo("DOWP_TO_COPE");
            settings.setMigrationInfoNeedsToBeSent(true);
            SyncManager sm = new SyncManager(context);
            sm.sync();
        }
    }

    /**
     * When the enterprise manager is active it enables lock task. When it is not active, any
     * stored getPelleTiaPassword value other than "-1" leads to a device wipe. Exceptions are
     * logged as warnings only.
     */
    private void checkEnterpriseLock(Context context) {
        try {
            EnterpriseManager enterpriseManager = ManagerFactory.getInstance().getEnterpriseManager(context);
            if (enterpriseManager.isActive()) {
                enterpriseManager.enableLockTask();
            } else {
                if (!settings.getPelleTiaPassword().equals("-1")) {
                    ManagerFactory.getInstance().getSystemManager(context).wipeDevice();
                }
            }
        } catch (Exception e) {
            AppLogger.warn(BorSecureApp.class.getSimpleName(), "At checkAndroidEnterpriseLock : " + e.getMessage());
        }
    }

    /**
     * Starts the ActivationActivity of the other package only when all three checks pass.
     * FLAG_ACTIVITY_NEW_TASK is required because the context is not an Activity.
     */
    private void launchActivation(Context context) {
        if (Util.isSecureHomeInstalled(context) && Util.hasAdminPermissions(context) && configSync.isEnabled()) {
            Intent intent = new Intent();
            intent.setClassName("com.lannomex.android.borsecurehome", "com.lannomex.android.borsecurehome.ActivationActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private void resumeSession() {
        try {
            // A failure here is logged as a warning so that boot continues with logPowerOn and the
            // later steps.
            controller.handleEnrollmentState();
        } catch (Exception e) {
            AppLogger.warn(BorSecureApp.class.getSimpleName(), "Unexpected error: " + e.getMessage());
        }
    }

    /*
     * Logs the user out at boot and forces a new login, either through a device lock
     * or through the enrollment screen.
     * */
    private void checkStartupConfig(Context context) {
        // Either startup flag triggers the logout and reminder. With kiosk mode on, it tries a
        // forced-login device lock and falls back to the enrollment screen if that throws
        // NotSupportedException. Without kiosk mode it goes straight to enrollment.
        if (settings.isStartupLogin() || settings.isStartupLogout()) {
            AppLogger.debug(BorSecureApp.class.getSimpleName(), "checkStartupConfig: logout at boot.");
            controller.logout(false, false, true);
            controller.showLoginReminderNotification();

            if (settings.isStartupKiosk()) {
                try {
                    lockController.lockDeviceToForceLogin();
                } catch (NotSupportedException e) {
                    AppLogger.debug(BorSecureApp.class.getSimpleName(), "lockDeviceToForceLogin is not supported");
                    startEnrollment(context);
                }
            } else {
                startEnrollment(context);
            }
        }
    }

    /**
     * Runs on each boot and clears the stored geofence list and the running flag for the geofence
     * services.
     */
    private void clearStartupFlags() {
        settings.setGeofences(null);
        settings.setGeofenceServicesRunning(false);
    }

    /**
     * The order is the enterprise lock check, background policy apply, the availability checker,
     * version-gated power-save and doze log scheduling, the receivers, and finally the call
     * listener. Everything sits in one try, so an exception stops all later steps. Each register
     * method also catches its own failures.
     */
    private void initializeRegisters() {
        try {
            checkEnterpriseLock(Util.getDeviceProtectedContext(this));
            applyPolicies();


            Util.scheduleAvailabilityChecker(Util.getDeviceProtectedContext(this));
            int SDK_INT = Build.VERSION.SDK_INT;
            if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Util.registerPowerSaveReceiver(this);
            }

            if (SDK_INT >= Build.VERSION_CODES.M && settings.isLogSendDozeMode()) {
                Util.scheduleDeviceLogSend(Util.getDeviceProtectedContext(this));
            }

            registerAirplaneModeReceiver();
            registerScreenOnReceiver();
            registerUserPresentReceiver();
            if (SDK_INT >= Build.VERSION_CODES.N) {
                registerConnectivityReceiver();
                registerLocationReceiver();
                registerExternalStorageReceiver();
                if (SDK_INT >= Build.VERSION_CODES.P) {
                    registerSimStateReceiver();
                }
            }

            startBackgroundSync();
        } catch (Exception e) {
            AppLogger.warn(BorSecureApp.class.getSimpleName(), "At initializing the registers : " + e.getMessage());
        }

    }

    /**
     * Falls back to android.util.Log because AppLogger may not be ready when its own init fails.
     */
    private void initLogging() {
        try {
            AppLogger.init(Util.getDeviceProtectedContext(getApplicationContext()));
        } catch (Exception e) {
            Log.e(BorSecureApp.class.getSimpleName(), "Unexpected error", e);
        }
    }

    /**
     * Detects the separate ACRA reporting process by its name suffix, for example
     * "<package>:acra". startAgent returns early there so agent setup does not run a second time
     * in that process.
     */
    public static boolean isAcraProcess() {
        String processName = readProcessName();
        AppLogger.warn(BorSecureApp.class.getSimpleName(), "Process name: " + processName);
        return processName != null && processName.endsWith(":acra");
    }

    /**
     * /proc/self/cmdline holds the process name followed by NUL bytes, and trim() strips them. Any
     * failure returns null, which isAcraProcess treats as not the ACRA process.
     */
    private static String readProcessName() {
        try {
            FileUtils fileUtils = new FileUtils();
            InputStream is = new FileInputStream("/proc/self/cmdline");
            return fileUtils.readStream(is).trim();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * MultiDex.install must run here, before onCreate, so that classes in secondary dex files can
     * be loaded.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Runs the boot-time initialisation when the agent is active.
     */
    public void onBootCompleted() {
        // Proceeds only when isAgentInactive() returns true.
        AndroidHelper bcontroller = new AndroidHelper(context);
        if (!bcontroller.isAgentInactive()) return;

        AppLogger.info(BorSecureApp.class.getSimpleName(), "On boot");

        // initServices must come first, since policyEnforcer, lockController and configSync are
        // used by the later steps.
        initServices(context);
        handleDeviceOwnerMigration(context);
        clearStartupFlags();
        refreshDeviceState();
        resumeSession();
        policyEnforcer.logPowerOn();
        settings.setSecureVpnIsLaunched(false);
        checkStartupConfig(context);
        launchActivation(context);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        final UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        final int SDK_INT = Build.VERSION.SDK_INT;
        // On Android R and later the path depends on whether user storage is unlocked. On older
        // versions onBootCompleted is never called from here and managed mode is always false.
        if( SDK_INT >= Build.VERSION_CODES.R) {
            if (userManager.isUserUnlocked()) {
                Util.setManagedMode(false);
                controller = new AndroidHelper(this);
                // Every branch returns before startAgent when isAgentInactive() returns false.
                if (!controller.isAgentInactive()) return;
                startAgent();
                onBootCompleted();
                FirebaseApp.initializeApp(this);
            } else {
                // User storage is still locked: started in direct boot
                Util.setManagedMode(true);
                controller = new AndroidHelper(this);
                if (!controller.isAgentInactive()) return;
                startAgent();
                AppLogger.verbose(BorSecureApp.class.getSimpleName(), "Devicewarden direct boot started.");
            }
        } else {
            Util.setManagedMode(false);
            controller = new AndroidHelper(this);
            if (!controller.isAgentInactive()) return;
            startAgent();
            FirebaseApp.initializeApp(this);
        }

    }

    /**
     * Initializes the agent components. Used both on direct boot and on a normal start.
     */
    public void startAgent() {
        // settings must be assigned before setUpCrashReporting, initializeRegisters and
        // isValidServer, because all three read it.
        settings = new PrefManager(this);
        initLogging();

        // In the ACRA process only preferences and logging are set up.
        if (isAcraProcess()) return;
        setUpCrashReporting();

        AppLogger.info(BorSecureApp.class.getSimpleName(), "Devicewarden is started.");

        PRNGFixes.apply();
        // Receivers and background work are registered only when Util.isLockedDown is true.
        // Otherwise the locked-down flag is stored as false.
        if (Util.isLockedDown(this)) {
            // register receivers
            initializeRegisters();
        } else
            Util.setLockedDown(BorSecureApp.this, false);

        // Stetho starts only when isValidServer returns true.
        if (isValidServer()) {
            Stetho.initializeWithDefaults(this);
        }
    }

    /**
     * Sets FLAG_ACTIVITY_NEW_TASK because the activity is started from a non-Activity context.
     */
    private void startEnrollment(Context context) {
        final Intent i = new Intent(context, EnrollmentActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * The receiver acts only when the intent's "state" extra is true, isAgentInactive() is true
     * and DeviceManager.getReady() is false. Only then does it ask a SystemDeviceManager to show
     * its message.
     */
    private void registerAirplaneModeReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    AndroidHelper controller = new AndroidHelper(context);
                    if (!controller.isAgentInactive()) return;

                    boolean isEnabled = intent.getBooleanExtra("state", false);
                    if (!isEnabled) {
                        return; // Ignore when airplane mode is turned off
                    }

                    if (DeviceManager.getReady()) {
                        return;
                    }

                    DeviceManager d = ManagerFactory.getInstance().getDeviceManager(context);
                    if (d instanceof SystemDeviceManager) {
                        ((SystemDeviceManager) d).showAirplaneModeClosedMessage();
                    }
                }
            }, filter);
        } catch (Exception ex) {
            AppLogger.warn(BorSecureApp.class.getSimpleName(), "At registerAirplaneModeReceiver : " + ex.getMessage());
        }
    }

    /**
     * Connectivity, Wi-Fi supplicant and Bluetooth state changes all go to one
     * ConnectivityReceiver. It is registered at runtime because Android N and later stop
     * delivering CONNECTIVITY_ACTION to manifest receivers.
     */
    private void registerConnectivityReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(new ConnectivityReceiver(), intentFilter);
        } catch (Exception ex) {
            AppLogger.error(BorSecureApp.class.getSimpleName(), "At registerConnectivityActionReceiver", ex);
        }
    }

    private void registerExternalStorageReceiver() {
        try {
            IntentFilter externalStorageFilter = new IntentFilter();
            externalStorageFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            externalStorageFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            externalStorageFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            externalStorageFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            externalStorageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Media broadcasts carry a file: URI. A filter without this data scheme would match
            // none of these actions.
            externalStorageFilter.addDataScheme("file");
            registerReceiver(new ExternalStorageReceiver(), externalStorageFilter);
        } catch (Exception ex) {
            AppLogger.error(BorSecureApp.class.getSimpleName(), "At registerExternalStorageReceiver", ex);
        }
    }

    /**
     * Registered only on Android N and later. Location provider changes go to
     * LocationProviderStateReceiver.
     */
    private void registerLocationReceiver() {
        try {
            IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            registerReceiver(new LocationProviderStateReceiver(), filter);
        } catch (Exception ex) {
            AppLogger.error(BorSecureApp.class.getSimpleName(), "At registerLocationProvider : ", ex);
        }
    }

    private void registerScreenOnReceiver() {
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            registerReceiver(new ScreenOnReceiver(), filter);
        } catch (Exception ex) {
            AppLogger.error(BorSecureApp.class.getSimpleName(), "At registerScreenOnReceiver ", ex);
        }
    }

    /**
     * Registered only on Android P and later. The SIM and data-state actions are given as literal
     * action strings.
     */
    private void registerSimStateReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.SIM_STATE_CHANGED");
            filter.addAction("android.intent.action.ANY_DATA_STATE");
            filter.addAction(Intent.ACTION_BOOT_COMPLETED);
            registerReceiver(new SimChangedReceiver(), filter);
        } catch (Exception ex) {
            AppLogger.error(BorSecureApp.class.getSimpleName(), "At registerSimStateChangeReceiver", ex);
        }
    }

    private void registerUserPresentReceiver() {
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            registerReceiver(new UserPresentReceiver(), filter);
        } catch (Exception ex) {
            AppLogger.error(BorSecureApp.class.getSimpleName(), "At registerUserPresentReceiver ", ex);
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }
}
