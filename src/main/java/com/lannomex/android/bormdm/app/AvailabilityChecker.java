/*
 * Runs one periodic device-management pass over a set of helper objects built from an Android
 * context. checkNow takes a single timestamp, writes diagnostics through logDeviceState, and then
 * calls runAllChecks. runAllChecks calls each check in a fixed order, and each check sits in its
 * own try/catch so that a failure in one does not stop the rest. Most checks read an interval in
 * minutes and a last-run time from PrefManager, compare last + interval * 60000 with the current
 * time, do their work and store the new time. runAllChecks returns true when any step that feeds
 * its result sent, synced or applied something.
 */
package com.lannomex.android.bormdm.app;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import agreement.AgreementManager;
import app.policy.AppInfoManager;
import app.policy.AppManager;
import app.policy.AppManagerHelper;
import app.policy.UpdateAlertHandler;
import appstate.AppStateHelper;
import app.beacon2.BeaconScanStarter;
import app.catalog.MdmUpdateHandler;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.lannomex.android.bormdm.app.management.telephony.SimInfoManager;
import com.lannomex.android.bormdm.app.policy.Criterion;
import com.lannomex.android.bormdm.app.policy.LocationRestriction;
import com.lannomex.android.bormdm.app.policy.Policy;
import com.lannomex.android.bormdm.app.services.AlwaysRunningService;
import com.lannomex.android.bormdm.app.services.ContactService;
import app.contacts.sync.ContactManager;
import app.devicepolicy.DeviceManager;
import app.devicestate.DeviceStateReporter;
import enrollment.AutoEnrollManager;
import enrollment.EnrollmentClient;
import enrollment.SettingsManager;
import app.geofence.GeofenceManager;
import app.pelletia.PelleTiaClient;
import app.network.SecureConnectionManager;
import app.permission.PermissionHelper;
import app.phonecontrol.PhoneRestrictionManager;
import app.policy2.PolicyManager;
import app.alririo.AlriRioReporter;
import network.usage.NetworkDataManager;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * One instance keeps its helpers between calls. Helpers created lazily, such as the config,
 * policy, update and file helpers, are reused on later calls to checkNow.
 */
public class AvailabilityChecker {
    /**
     * Checked by several timers. In test mode, policy refresh, brightness, mock location, app
     * usage, instant data and not-granted checks drop to a one-minute interval, log sending
     * ignores its timer, and diagnostics run on every call. App usage duration logging is switched
     * off in test mode.
     */
    private DeviceSettingsBase testModeChecker = new DeviceSettingsBase();
    /**
     * This reporter backs most option-gated checks. isOptionEnabled decides which of them run, and
     * the reporter does the actual logging, uploads, brightness, mock and permission reports.
     */
    private DeviceStateReporter policyManager;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;

    private ContactManager dataManager;
    private DeviceManager deviceController;
    private PolicyManager locationManager;
    private SecureConnectionManager configManager;
    private FileUtils fileDeleter;
    private MdmUpdateHandler downloadManager;
    private NetworkDataManager deviceStateManager;
    private AppStateHelper backupManager;
    private Context context;
    private PermissionHelper networkStateManager;
    private SettingsManager lockManager;
    /**
     * Persistent store for every interval and last-run time the checks read. Intervals are in
     * minutes and timestamps in milliseconds, as every "* 60000L" conversion shows.
     */
    private PrefManager settings;
    private AlriRioReporter networkChecker;
    /**
     * Provides network availability, token and unlock sending, broadcasts and the network flag.
     * Several methods recreate it if it is null, so that code paths reached without the full
     * constructor still have it.
     */
    private AndroidHelper preferences;
    private PhoneRestrictionManager screenManager;
    private UpdateAlertHandler passwordManager;
    private SimInfoManager telephonyManager;
    private AppInfoManager appInfoManager;
    private AppManager appDownloadManager;
    private AppManagerHelper logManager;
    private DeviceAdminManager kioskManager;

    /**
     * preferences is built first because the activation check needs it. Every other helper is
     * created only after that check passes.
     */
    public AvailabilityChecker(Context context) {
        this.context = context;

        if (preferences == null)
            preferences = new AndroidHelper(context);

        // When not activated, the constructor returns here. settings, policyManager and the other
        // helpers stay null, and runAllChecks relies on its per-step catch blocks for whatever
        // then fails.
        if (!preferences.isActivated()) {
            return;
        }

        if (policyManager == null)
            policyManager = DeviceManagerFactory.getInstance().getDeviceStateReporter(context);

        if (settings == null)
            settings = new PrefManager(context);

        if (deviceStateManager == null)
            deviceStateManager = DeviceManagerFactory.getInstance().getNetworkDataManager(context);

        if (passwordManager == null)
            passwordManager = DeviceManagerFactory.getInstance().getUpdateAlertHandler(context);

        if (screenManager == null)
            screenManager = DeviceManagerFactory.getInstance().getPhoneRestrictionManager(context);

        if (telephonyManager == null)
            telephonyManager = new SimInfoManager(context);

        if (networkStateManager == null) {
            networkStateManager = new PermissionHelper(context);
        }

        if (dataManager == null)
            dataManager = new ContactManager(context);

        if (lockManager == null)
            lockManager = new SettingsManager(context);

        // logManager wraps its own AppManager. It handles cancelling downloads, resuming them,
        // pending installs and removing download records by path.
        if (logManager == null)
            logManager = new AppManagerHelper(new AppManager(context), context);

        if (backupManager == null)
            backupManager = new AppStateHelper(context);

        if (devicePolicyManager == null)
            devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // This admin component is what the reset-password token calls in checkResetPasswordToken
        // identify themselves with.
        if (adminComponent == null)
            adminComponent = new ComponentName(context, MdmDeviceAdmin.class);

        if (kioskManager == null)
            kioskManager = new DeviceAdminManager(context);
    }

    /**
     * Walks the recorded app installs and gives up on entries that have waited too long. It
     * cancels the system download if one is recorded, deletes any partial file and marks the
     * install cancelled.
     */
    private void cleanStaleAppDownloads(Context context) {
        if (appInfoManager == null)
            appDownloadManager = DeviceManagerFactory.getInstance().getAppManager(context);

        // While the app manager reports itself disabled, no entry is inspected or cancelled.
        if (!appDownloadManager.isEnabled()) {
            return;
        }
        long currentTime = System.currentTimeMillis();

        if (appInfoManager == null) {
            appInfoManager = new AppInfoManager(context);
        }

        // The app's own package is never cancelled. Entries with a download count of 5 or more are
        // also left alone.
        for (AppInfo appInfo : appInfoManager.getAppInfos()) {
            if (context.getPackageName().equals(appInfo.getPackageName())) {
                continue;
            } else if (appInfo.getDownloadCount() >= 5) {
                continue;
            }
            boolean isToBeCanceled = false;
            // An entry still downloading gets 48 hours (172,800,000 ms); any other status gets 1
            // hour (3,600,000 ms). Example: a download started 50 hours ago is cancelled, while a
            // non-downloading entry 30 minutes old is kept.
            if (appInfo.getStatus() == AppInfo.STATUS_DOWNLOADING) {
                if (currentTime - appInfo.getDownloadTime() >= (1000 * 60 * 60 * 48)) {
                    isToBeCanceled = true;
                }
            } else {
                if (currentTime - appInfo.getDownloadTime() >= (1000 * 60 * 60)) {
                    isToBeCanceled = true;
                }
            }

            if (isToBeCanceled) {
                // A download id of -1 skips the cancel call. The file and the install state are
                // still cleared below.
                if (appInfo.getDownloadId() != -1) {
                    long canceledDownloadCount = logManager.cancelDownload(appInfo.getDownloadId());
                    AppLogger.debug("AvailabilityChecker", "checkNotInstalledSilentInstallApps: canceledDownloadCount=" + (double) canceledDownloadCount);
                }

                if (!TextUtils.isEmpty(appInfo.getPath())) {
                    if (fileDeleter == null)
                        fileDeleter = new FileUtils();
                    fileDeleter.deletePath(appInfo.getPath());
                }
                // This runs for every timed-out entry, even one with neither a download id nor a
                // path.
                appDownloadManager.cancelInstall(appInfo);
            }
        }
    }

    /**
     * Refreshes policies without a forced flag (false) once the interval passes: 5 minutes
     * normally, 1 minute in test mode.
     */
    private void checkPolicyRefresh(Context context, long currentTime) {
        int policyUpdateInterval;

        if (testModeChecker.isTestMode())
            policyUpdateInterval = 1;
        else
            policyUpdateInterval = 5;

        // Example: a last refresh at T with a 5-minute interval refreshes on the first run after T
        // + 300,000 ms. The time is written only after refreshPolicies returns, so if it throws
        // the next run tries again.
        if (settings.getLastPolicyRefreshTime() + policyUpdateInterval * 60000L < currentTime) {
            if (locationManager == null)
                locationManager = new PolicyManager(context);
            locationManager.refreshPolicies(false);
            settings.setLastPolicyRefreshTime(currentTime);
        }
    }

    /**
     * Saves the device's root status and detail text into settings on every call. The boolean it
     * returns comes only from networkChecker.check(), not from the root status.
     */
    private boolean isReady(Context context) {
        if (networkChecker == null)
            networkChecker = new AlriRioReporter(context);
        // the root check, whose status and reason the root report sends
        app.alririo.RootStatus root = DeviceManagerFactory.getInstance().getDeviceManager(context).getRootStatus();
        settings.setRootStatus(root.isRooted());
        settings.setRootReason(root.getDetail());
        return networkChecker.check();
    }

    /**
     * Returns true only when a pending token is flagged, the network is available and the stored
     * token is non-empty. Nothing here clears the pending flag; that is left to the send call or
     * to later runs.
     */
    private boolean applyPendingToken() {
        boolean applied = false;
        if (settings.hasPendingToken() && this.preferences.isNetworkAvailable()) {
            String token = settings.getPendingToken();
            if (!"".equals(token)) {
                preferences.sendPendingToken(token);
                applied = true;
            }
        }
        return applied;
    }

    /**
     * The flag comes from settings but the token itself from preferences. A null token sends
     * nothing and returns false even when the flag is set.
     */
    private boolean applyStoredToken() {
        boolean applied = false;
        if (settings.hasStoredToken() && this.preferences.isNetworkAvailable()) {
            String token = preferences.getStoredToken();
            if (token != null) {
                preferences.sendStoredToken(token);
                applied = true;
            }
        }
        return applied;
    }

    /**
     * When lock state is enabled, applies it through the restriction manager if the required
     * permissions are held, and otherwise through the preferences fallback.
     */
    private void handleLockState() {
        if (settings.isLockStateEnabled()) {
            if (networkStateManager.hasRequiredPermissions()) {
                screenManager.applyLockState();
            } else {
                preferences.applyLockFallback();
            }
        }
    }

    /**
     * A non-null, non-empty last PIN triggers the send. Offline, nothing is sent and false is
     * returned, so the next pass tries again.
     */
    private boolean applyPendingUnlock() {
        String lastPin = settings.getLastPin();

        if (lastPin != null && !lastPin.equals("")) {
            if (this.preferences.isNetworkAvailable()) {
                preferences.sendPendingUnlock();
                return true;
            }
        }
        return false;
    }

    /**
     * The timestamp moves only when the sync actually runs. An elapsed interval while offline is
     * therefore retried on every pass until the network returns.
     */
    private boolean checkPeriodicSync(long currentTime) {
        boolean needSync = false;
        if (settings.isEnrolled()) {
            int checkInterval = settings.getPeriodicSyncInterval();
            if (settings.getLastPeriodicSyncTime() + checkInterval * 60000L < currentTime) {
                if (preferences.isNetworkAvailable()) {
                    lockManager.sync(false);
                    settings.setLastPeriodicSyncTime(currentTime);
                    needSync = true;
                }
            }
        }
        return needSync;
    }

    /**
     * No timer applies here: the secure connection configuration is refreshed on every pass.
     */
    private void refreshConfig(Context context) {
        if (configManager == null)
            configManager = new SecureConnectionManager(context);
        configManager.refresh();
    }

    /**
     * Deletes files in the app-specific external "downloads" directory whose last-modified time is
     * more than 7 days (604,800,000 ms) old, and drops their download records by absolute path.
     */
    private void cleanFailedApks(Context context, long currentTime) {
        File directory = context.getExternalFilesDir("downloads");
        // getExternalFilesDir returns null when shared storage is unavailable, and listFiles
        // returns null on an I/O error. In either case nothing is deleted.
        if (directory != null) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File currentFile : files) {
                    long lastModified = currentFile.lastModified();
                    if (lastModified + 604800000L < currentTime) {
                        AppLogger.debug("AvailabilityChecker", "cleanFailedApks, delete file: " + currentFile.getAbsolutePath());
                        if (fileDeleter == null)
                            fileDeleter = new FileUtils();
                        fileDeleter.deleteFile(currentFile);
                        logManager.removeDownloadRecord(currentFile.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Brings the always-running service in line with the setting: starts it when enabled and not
     * running, stops it when disabled and running. Devices where it is unsupported are left
     * untouched.
     */
    private void updateAlwaysRunningService() {
        if (!AlwaysRunningService.isSupported())
            return;

        if (settings.isAlwaysRunningEnabled()) {
            if (!AlwaysRunningService.isRunning())
                AlwaysRunningService.start(context);
        } else {
            if (AlwaysRunningService.isRunning())
                AlwaysRunningService.stop(context);
        }
    }

    /**
     * Flattens the location restriction of every criterion of every policy, in the TreeSet's
     * iteration order. Criteria without one are skipped, and a null policy set yields an empty
     * list.
     */
    private List<LocationRestriction> collectLocationRestrictions() {
        TreeSet<Policy> policies = PolicyManager.getPolicies();

        List<LocationRestriction> locationRestrictions = new ArrayList<>();

        if (policies != null) {
            for (Policy policy : policies) {
                for (Criterion criterion : policy.getCriteria()) {
                    if (criterion.getLocationRestriction() != null) {
                        locationRestrictions.add(criterion.getLocationRestriction());
                    }
                }
            }
        }
        return locationRestrictions;
    }

    /**
     * Runs once per version change, called from checkMessagingState. It reconfigures after the
     * upgrade, syncs when enrolled, reapplies policies, migrates restrictions from older versions
     * and saves state.
     */
    private void handleVersionChange(Context context, int lastVersionCode, int currentVersionCode) {
        //Config policies after app is upgraded.
        DeviceStateReporter manager = DeviceManagerFactory.getInstance().getDeviceStateReporter(context);
        manager.configureAfterUpgrade(currentVersionCode, this.preferences.getVersionName());
        // The reset is flagged here and carried out by applyPendingReset later in the same
        // runAllChecks pass, because checkMessagingState runs before it.
        settings.setResetPending(true);

        if (settings.isEnrolled()) {
            new SettingsManager(context).sync(false);
        }
        locationManager = new PolicyManager(context);
        locationManager.reapplyPolicies();

        // Zero means no previous version was stored, so no migration runs. Upgrading from exactly
        // 183 clears the legacy restriction, any other earlier version below 190 resets
        // restrictions, and 190 or above does neither. NotSupportedException is logged and the
        // upgrade continues.
        if (lastVersionCode != 0) {
            if (lastVersionCode == 183) {
                DeviceManager deviceManager = DeviceManagerFactory.getInstance().getDeviceManager(context);

                try {
                    deviceManager.setLegacyRestriction(false);
                } catch (NotSupportedException e) {
                    AppLogger.debug("AvailabilityChecker", "NotSupportedException: " + e.getMessage());
                }
            } else if (lastVersionCode < 190) {
                DeviceManager deviceController = DeviceManagerFactory.getInstance().getDeviceManager(context);
                try {
                    deviceController.resetRestrictions();
                } catch (NotSupportedException e) {
                    AppLogger.debug("AvailabilityChecker", "NotSupportedException: " + e.getMessage());
                }
            }
        }
        // Called last, so the pending unlock values are promoted and saved after policies have
        // been reapplied.
        saveCurrentState();
    }

    // true once 90% of the interval (given in minutes) has elapsed
    private boolean isTimeThresholdReached(long start, long end, int factor) {
        // Elapsed time is converted to minutes and compared with 90% of factor. Example: factor 60
        // with 54 minutes elapsed gives 54.0 >= 54.0, which is true; 53 minutes is false. A factor
        // of 0 lets any non-negative elapsed time pass.
        double interval = (double) (end - start) / 60000.0;
        return interval >= ((double) (90 * factor)) / 100.0;
    }

    /**
     * Treats the lists as equal when they have the same size and every stored restriction is found
     * in the new list, using LocationRestriction.equals. Order is ignored, so [A, B] and [B, A]
     * match. Two empty lists return true early.
     */
    private boolean areRestrictionsEqual(List<LocationRestriction> newRestriction, List<LocationRestriction> storedRestriction) {
        if (newRestriction.size() != storedRestriction.size())
            return false;
        else if (newRestriction.size() == 0 && storedRestriction.size() == 0)
            return true;

        return newRestriction.containsAll(storedRestriction);
    }

    /**
     * Reads the store listing for this package with a 10-second timeout and compares the listed
     * version with the installed version name, both run through parseVersionCode. Any failure
     * (network, parsing or a missing element) is logged and returns false.
     */
    private boolean isUpdateAvailable(Context context) {
        try {
            String architecture = preferences.getVersionName();

            String marketstring =
                    "https://play.google.com/store/apps/details?id="
                            + context.getPackageName() + "&hl=en";

            Document document = Jsoup.connect(marketstring).timeout(10000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com").get();

            // first() returns null when no matching element exists. The ownText call below then
            // throws, and the catch turns that into false.
            Element appVersion = document.select("div[itemprop=softwareVersion]").first();

            String softwareVersion_update = appVersion.ownText();

            // Example: installed "1.2.9" gives 1,002,009 and listed "1.3.0" gives 1,003,000, so an
            // update is reported.
            if (parseVersionCode(architecture) < parseVersionCode(softwareVersion_update))
                return true;

            return false;
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "exception at isUpdateExists", e);
        }
        return false;
    }

    /**
     * Logs per-app usage duration, capped at the maximum app count from settings.
     */
    private void checkAppUsageDuration(long currentTime) {
        int appDurationLogInterval;
        if (testModeChecker.isTestMode())
            appDurationLogInterval = 0;
        else
            appDurationLogInterval = settings.getAppDurationLogInterval();
        long lastDurationLog = settings.getLastAppDurationLogTime();

        int maxAppCount = settings.getMaxAppCount();
        // An interval of 0 turns this off. Test mode sets 0, so nothing is logged in test mode.
        // The timestamp moves only when logAppUsageDuration returns true, so a failed log is
        // retried on the next pass.
        if (appDurationLogInterval > 0 && lastDurationLog + appDurationLogInterval * 60000L < currentTime) {
            boolean res = policyManager.logAppUsageDuration(maxAppCount, currentTime);
            if (res) {
                settings.setLastAppDurationLogTime(currentTime);
            }
        }
    }

    /**
     * Checks the brightness policy hourly, or every minute in test mode.
     */
    private void checkBrightnessPolicy(long currentTime) {
        int brightnessCheckInterval;

        if (testModeChecker.isTestMode())
            brightnessCheckInterval = 1;
        else
            //check brightness policy once a hour
            brightnessCheckInterval = 60;

        if (settings.getLastBrightnessCheckTime() + brightnessCheckInterval * 60000L < currentTime) {
            policyManager.checkBrightness();
            settings.setLastBrightnessCheckTime(currentTime);
        }
    }

    private void checkDailyTask(long currentTime) {
        // Runs once per 24 hours (86,400,000 ms), and only when enrolled. The timestamp moves only
        // when the task runs, so an unenrolled device runs it on the first pass after it enrolls.
        if (settings.getLastDailyTaskTime() + 86400000L < currentTime)
            if (settings.isEnrolled()) {
                policyManager.runDailyTask();
                settings.setLastDailyTaskTime(currentTime);
            }
    }

    /**
     * Logs app usage with a fixed argument of 10. Test mode forces a 1-minute interval; otherwise
     * a configured interval of 0 turns this off.
     */
    private void checkAppUsage(Context context, long currentTime) {
        int usageLogInterval;

        if (testModeChecker.isTestMode())
            usageLogInterval = 1;
        else
            usageLogInterval = settings.getAppUsageLogInterval();

        long lastUsageLog = settings.getLastAppUsageLogTime();

        if (usageLogInterval > 0 && lastUsageLog + usageLogInterval * 60000L < currentTime) {
            policyManager.logAppUsage(context, 10);
            settings.setLastAppUsageLogTime(currentTime);
        }
    }

    /**
     * The mock-location and mock-app checks share one timestamp, so both run together, daily or
     * every minute in test mode.
     */
    private void checkMockLocation(long currentTime) {
        int mockLocationCheckInterval;
        if (testModeChecker.isTestMode())
            //check mock location status in every minute
            mockLocationCheckInterval = 1;
        else
            //check mock location status once a day
            mockLocationCheckInterval = 1440;

        if (settings.getLastMockLocationCheckTime() + mockLocationCheckInterval * 60000L < currentTime) {
            policyManager.checkMockLocation();
            policyManager.checkMockApps();
            settings.setLastMockLocationCheckTime(currentTime);
        }
    }

    /**
     * There is no zero guard here. An interval of 0 sends on every pass in which currentTime is
     * later than the last send time.
     */
    private void checkInstantNetworkData(long currentTime) {
        int instantDataUsageInterval;

        if (testModeChecker.isTestMode())
            instantDataUsageInterval = 1;
        else
            instantDataUsageInterval = settings.getInstantDataUsageInterval();

        if (settings.getLastInstantDataUsageTime() + instantDataUsageInterval * 60000L < currentTime) {
            deviceStateManager.sendInstantNetworkData();
            settings.setLastInstantDataUsageTime(currentTime);
        }
    }

    /**
     * Reports permissions that were not granted, once a day or every minute in test mode, but only
     * while preferences has the check enabled.
     */
    private void checkNotGrantedPermissions(long currentTime) {
        boolean checkNotGranted = preferences.isNotGrantedCheckEnabled();
        if (checkNotGranted) {
            int notGrantedCheckInterval;

            if (testModeChecker.isTestMode())
                notGrantedCheckInterval = 1;
            else
                notGrantedCheckInterval = 1440;

            if (settings.getLastNotGrantedCheckTime() + notGrantedCheckInterval * 60000L < currentTime) {
                policyManager.reportNotGrantedPermissions();
                settings.setLastNotGrantedCheckTime(currentTime);
            }
        }
    }

    /**
     * For enrolled devices, sends a device snapshot every 24 hours. Until retries are marked
     * complete, it also retries sending every hour (3,600,000 ms). Each timer has its own
     * timestamp.
     */
    private void checkScheduledBackups(long currentTime) {
        if (settings.isEnrolled()) {
            long lastDeviceSnapshot = settings.getLastDeviceSnapshotTime();
            long lastRetryTime = settings.getLastRetryTime();
            AgreementManager agreementManager = new AgreementManager(context);
            if (lastDeviceSnapshot + 86400000L < currentTime) {
                agreementManager.sendDeviceSnapshot();
                settings.setLastDeviceSnapshotTime(currentTime);
            }
            if (!settings.isRetryCompleted()) {
                if (lastRetryTime + 3600000L < currentTime) {
                    agreementManager.retrySend();
                    settings.setLastRetryTime(currentTime);
                }
            }
        }
    }

    /**
     * Consumes the flag set by handleVersionChange: applies the reset once and clears the flag, so
     * later passes skip it.
     */
    private void applyPendingReset() {
        boolean resetNeeded = settings.isResetPending();
        if (resetNeeded) {
            policyManager.applyReset();
            settings.setResetPending(false);
        }
    }

    /**
     * Runs the auto-enroll check on every pass, with no timer or enrollment guard here.
     */
    private void checkEnrollment(Context context) {
        AutoEnrollManager auto = new AutoEnrollManager(context);
        auto.checkAutoEnroll();
    }

    /**
     * Sends the new restriction list with type 4. checkLocationRestrictions uses this when the
     * stored list differs from the current one.
     */
    private void sendLocationRestrictionsType4(List<LocationRestriction> newRestrictions) {
        GeofenceManager geofenceManager = new GeofenceManager(context)
                .setRestrictions(newRestrictions)
                .setType(4)
                ;
        geofenceManager.send();
    }

    /**
     * A configured interval of 0 disables this. The time condition is then almost always met, but
     * the inner check blocks the reset and the timestamp is not written.
     */
    private void checkPasscodeReset(long currentTime) {
        int pinResetInterval;
        pinResetInterval = settings.getPinResetInterval();
        if (settings.getLastPinResetTime() + pinResetInterval * 60000L < currentTime) {
            if (pinResetInterval != 0) {
                BeaconScanStarter starter = new BeaconScanStarter(context);

                // The pending passcode is cleared before the scan starter runs, and the time is
                // recorded only after start() returns.
                settings.setPendingPasscode(null);
                starter.start();
                settings.setLastPinResetTime(currentTime);
            }
        }
    }

    /**
     * Logs are due once 90% of the log interval has passed (or always in test mode), and only when
     * the network is available.
     */
    private boolean shouldSendLogs(long currentTime) {
        int logSendInterval = settings.getLogSendInterval();
        long lastLogTime = settings.getLastLogTime();

        AppLogger.verbose("AvailabilityChecker", "shouldSendLogs, time=" + isTimeThresholdReached(lastLogTime, currentTime, logSendInterval) + ", network=" + preferences.isNetworkAvailable());
        return (isTimeThresholdReached(lastLogTime, currentTime, logSendInterval) || testModeChecker.isTestMode())
                && preferences.isNetworkAvailable();
    }

    /**
     * Installs a reset-password token through DevicePolicyManager and reports it to the server
     * until the server accepts it.
     */
    private void checkResetPasswordToken(long currentTime) {
        boolean kioskMode = Util.isDeviceOwner(context) || Util.isProfileOwner(context);
        boolean excluded = Util.isResetTokenExcluded(context);
        boolean checkToken = kioskMode && !excluded;

        // Runs only on API 26 (O) or later, and only when the app is device or profile owner and
        // not excluded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && checkToken) {
            long lastTokenTime = settings.getLastResetTokenTime();

            // Once a status has been stored, the whole method does nothing on later passes.
            boolean tokenExists = settings.getResetTokenStatus() != null;
            if (!tokenExists) {
                String pendingToken = settings.getResetPasswordToken();
                // With no token saved, 128 random bytes are turned into a string and saved before
                // being installed. If installing or sending fails, the same token is reused on
                // later passes through the else branch.
                if (pendingToken == null) {
                    SecureRandom random = new SecureRandom();
                    byte[] randomBytes = new byte[128];
                    random.nextBytes(randomBytes);

                    String token = new String(randomBytes);
                    settings.setResetPasswordToken(token);

                    Util.getDevicePolicyManagerInstance(context, Util.InstanceType.CHILD)
                            .setResetPasswordToken(adminComponent, token.getBytes());
                    // The server is contacted only when the platform reports the token as active
                    // and the device is enrolled. On success both the status and the saved token
                    // become "Delivered".
                    if (Util.getDevicePolicyManagerInstance(context, Util.InstanceType.CHILD)
                            .isResetPasswordTokenActive(adminComponent)) {
                        if (settings.isEnrolled()) {
                            settings.setLastResetTokenTime(currentTime);
                            EnrollmentClient enrollClient = new EnrollmentClient(context);
                            boolean res = enrollClient.sendResetToken(token);
                            if (res) {
                                settings.setResetTokenStatus("Delivered");
                                settings.setResetPasswordToken("Delivered");
                            }
                        }
                    }
                } else {
                    // A saved but undelivered token is installed again on every pass, but it is
                    // resent at most once every 24 hours, counted from lastTokenTime.
                    Util.getDevicePolicyManagerInstance(context, Util.InstanceType.CHILD)
                            .setResetPasswordToken(adminComponent, pendingToken.getBytes());
                    if (Util.getDevicePolicyManagerInstance(context, Util.InstanceType.CHILD)
                            .isResetPasswordTokenActive(adminComponent)) {
                        if (settings.isEnrolled()) {
                            if (lastTokenTime + 86400000L < currentTime) {
                                settings.setLastResetTokenTime(currentTime);
                                EnrollmentClient enrollClient = new EnrollmentClient(context);
                                boolean res = enrollClient.sendResetToken(pendingToken);
                                if (res) {
                                    settings.setResetTokenStatus("Delivered");
                                    settings.setResetPasswordToken("Delivered");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts passes from 0 up to 287 and then stops. At 287, or at any negative value, the count
     * resets to 0 only if shouldResetCounter agrees; otherwise it stays where it is. Example: 286
     * becomes 287, and 287 then waits for a reset.
     */
    private void incrementCounter() {
        int loopCount = settings.getLoopCount();

        if (loopCount >= 0 && loopCount != 287) {
            loopCount += 1;
            settings.setLoopCount(loopCount);
        } else {
            if (preferences == null)
                preferences = new AndroidHelper(context);

            if (!preferences.shouldResetCounter()) {
                return;
            } else {
                settings.setLoopCount(0);
            }
        }
    }

    private void sendLocationRestrictionsType1(List<LocationRestriction> newRestrictions) {
        GeofenceManager geofenceManager = new GeofenceManager(context)
                .setRestrictions(newRestrictions)
                .setType(1)
                ;
        geofenceManager.send();
    }

    /**
     * Clears the network flag at the start of every pass. checkConnectionTime, which runs later,
     * sets it again when the connection has timed out.
     */
    private void updateNetworkFlag(Context context) {
        if (preferences == null)
            preferences = new AndroidHelper(context);
        preferences.setNetworkFlag(false);
    }

    /**
     * Type 2 is sent with no restriction list. checkLocationRestrictions uses it when no location
     * policies remain but restrictions are still stored.
     */
    private void sendLocationRestrictionsType2() {
        GeofenceManager geofenceManager = new GeofenceManager(context)
                .setType(2);
        geofenceManager.send();
    }

    /**
     * Shows an update alert at most once per configured interval, and only when the app was
     * installed from the Play Store package and the listing shows a newer version.
     */
    private void checkPlayStoreUpdate(Context context, long currentTime) {

        if (passwordManager.isAlertShown()) {
            return;
        }

        // Because && short-circuits, the network fetch in isUpdateAvailable happens only for store
        // installs. A shown alert returns earlier and avoids the fetch entirely.
        if ("com.android.vending".equals(policyManager.getInstallerPackageName(true, context.getPackageName()))
                && isUpdateAvailable(context)) {

            AppLogger.info("AvailabilityChecker", "Application update is exist with google play");

            int updateAvailableInterval = settings.getUpdateAlertInterval();

            if (settings.getLastUpdateAlertTime() + updateAvailableInterval * 60000L < currentTime) {
                passwordManager.showAlert("");
                settings.setLastUpdateAlertTime(currentTime);
            }
        }
    }

    /**
     * When the interval elapses, both timestamps move even if the SIM is not ready. In that case
     * the upload is skipped until the next interval instead of being retried every pass.
     */
    private void checkLocationUpload(long currentTime) {
        if (settings.isLocationUploadEnabled()) {
            int locationUpdateInterval = settings.getLocationUploadInterval();
            if (settings.getLastLocationUploadTime() + locationUpdateInterval * 60000L < currentTime) {
                long timeDiff = settings.getLocationTimeDiff();

                if (telephonyManager.isSimReady()) {
                    policyManager.uploadLocation(timeDiff);
                }
                settings.setLocationUploadTimestamp(new Date().getTime());
                settings.setLastLocationUploadTime(currentTime);
            }
        }
    }

    /**
     * Same pattern as checkLocationUpload: with no ready SIM, this interval's upload is skipped
     * but both timestamps still advance.
     */
    private void checkSecondaryUpload(long currentTime) {
        if (settings.isSecondaryUploadEnabled()) {

            int secondaryUpdateInterval = settings.getSecondaryUploadInterval();
            if (settings.getLastSecondaryUploadTime() + secondaryUpdateInterval * 60000L < currentTime) {
                long lastUpload = settings.getLastSecondaryUpload();

                if (telephonyManager.isSimReady()) {
                    policyManager.uploadSecondary(lastUpload);
                }
                settings.setSecondaryUploadTimestamp(new Date().getTime());
                settings.setLastSecondaryUploadTime(currentTime);
            }
        }
    }

    /**
     * The sync time is set to currentTime on every run, so for enrolled devices the check is
     * repeated on each later pass.
     */
    private void syncServerSetting(long currentTime) {
        if (settings.isEnrolled()) {
            if (settings.getServerSyncTime() < currentTime) {
                settings.setServerSyncTime(currentTime);
                String randomString = settings.getRandomString();
                String accessKey = settings.getAccessKey();
                // The key is sent only when the random string differs from the saved access key,
                // and saved only when the send succeeds. A rejected send is retried on the next
                // pass.
                if (!randomString.equals(accessKey)) {
                    EnrollmentClient enrollClient = new EnrollmentClient(context);
                    boolean res = enrollClient.sendAccessKey(randomString);
                    if (res) {
                        settings.setAccessKey(randomString);
                    }
                }
            }
        }
    }

    /**
     * An interval of 0 disables contact backup.
     */
    private void checkContactBackup(long currentTime) {
        int contactUploadInterval = settings.getContactUploadInterval();
        if (contactUploadInterval == 0) {
            return;
        }

        if (settings.getLastContactUploadTime() + contactUploadInterval * 60000L < currentTime) {
            boolean contactServiceRunning = ContactService.isRunning();

            // While the service is already running, the timestamp does not move, so the start is
            // attempted again on the next pass.
            if (!contactServiceRunning) {
                Intent deviceIntent = new Intent(context, ContactService.class);
                deviceIntent.setAction("start_backup_contacts");
                Util.startServiceCompat(context, deviceIntent);
                settings.setLastContactUploadTime(currentTime);
            }
        }
    }

    /**
     * Requires lock commands enabled, a lock requested and the device not yet locked, plus
     * network. The sync uses a new SettingsManager with true, while the lockManager field syncs
     * with false in checkPeriodicSync.
     */
    private boolean applyPendingLock() {
        boolean locked = false;

        if ((settings.isLockCommandEnabled()) &&
                (settings.isLockRequested()) &&
                !settings.isLocked()) {

            if (this.preferences.isNetworkAvailable()) {
                SettingsManager lockManager = new SettingsManager(context);
                lockManager.sync(true);
                locked = true;
            }
        }

        return locked;
    }

    /**
     * A device owner that is not enrolled starts kiosk enrollment on every pass until it becomes
     * enrolled.
     */
    private void checkKioskEnrollment() {
        if (!settings.isEnrolled() && Util.isDeviceOwner(context)) {

            if (this.preferences == null)
                this.preferences = new AndroidHelper(context);

            preferences.startKioskEnrollment();
        }
    }

    /**
     * Picks the geofence message from the stored state: type 1 when nothing is stored, type 4 when
     * the current list differs from the stored one, and type 2 when no location policies remain
     * but restrictions are still stored. An unchanged list sends nothing.
     */
    private void checkLocationRestrictions() {
        if (PolicyManager.hasLocationPolicies()) {

            List<LocationRestriction> newRestrictions = collectLocationRestrictions();

            List<LocationRestriction> oldRestrictions = settings.getLocationRestrictions();
            if (oldRestrictions == null) {
                sendLocationRestrictionsType1(newRestrictions);

            } else {
                if (!areRestrictionsEqual(newRestrictions, oldRestrictions)) {
                    sendLocationRestrictionsType4(newRestrictions);
                }
            }
        } else {
            if (settings.hasLocationRestrictions())
                sendLocationRestrictionsType2();
        }
    }

    /**
     * Resumes downloads for enrolled devices. As in checkPeriodicSync, the timestamp moves only
     * when the network is available.
     */
    private void checkResumeDownloads(long currentTime) {
        if (settings.isEnrolled()) {
            int resumeDownloadInterval = settings.getResumeDownloadInterval();
            if (settings.getLastResumeDownloadTime() + resumeDownloadInterval * 60000L < currentTime) {
                if (preferences.isNetworkAvailable()) {
                    AppLogger.debug("AvailabilityChecker", "checkIfCanResumeDownloads");
                    logManager.resumeDownloads();
                    settings.setLastResumeDownloadTime(currentTime);
                }
            }
        }
    }

    /**
     * A stored version of 0 counts as first run: a broadcast is sent and the version recorded. A
     * different non-zero version runs the upgrade steps before the new code is stored, so an
     * exception in them leaves the old code and the upgrade is retried.
     */
    private void checkMessagingState(Context context) {
        int lastVersionCode = settings.getLastVersionCode();
        int currentVersionCode = preferences.getVersionCode();

        if (lastVersionCode == 0) {
            preferences.sendBroadcastAction("bormdm.intent.action.TRIGGER_BOR_MESSAGING");
            settings.setLastVersionCode(currentVersionCode);
        } else if (currentVersionCode != lastVersionCode) {
            handleVersionChange(context, lastVersionCode, currentVersionCode);
            settings.setLastVersionCode(currentVersionCode);
        }
    }

    private void refreshLogs(Context context) {
        logManager.refreshDownloads();
    }

    /**
     * Once the last connection is older than the timeout, the network flag is raised on every pass
     * and a connection alert is sent at most once per abort interval. A recent connection clears
     * the alert.
     */
    private void checkConnectionTime(long currentTime) {
        int connectionTimeoutInterval = settings.getConnectionTimeoutInterval();
        long connectionTimeoutEndTime = settings.getLastConnectionTime()
                + connectionTimeoutInterval * 60000L;

        boolean sendEnabled = connectionTimeoutEndTime < currentTime;

        if (sendEnabled) {
            AppLogger.warn("AvailabilityChecker", "getLastConnectionTime: " + new Date(settings.getLastConnectionTime()));

            int abortInterval = settings.getAbortInterval();
            long lastAbortTime = settings.getLastAbortTime();

            preferences.setNetworkFlag(true);
            if (lastAbortTime + abortInterval * 60000L < currentTime) {
                preferences.sendConnectionAlert();
                settings.setLastAbortTime(currentTime);
            }
        } else {
            preferences.clearConnectionAlert();
        }
    }

    /**
     * The first call only seeds the timestamp. Later calls run the periodic update only while not
     * enrolled, but advance the timestamp either way.
     */
    private void checkPeriodicUpdate(long currentTime) {
        long lastCheckTime = settings.getLastPeriodicCheckTime();
        if (lastCheckTime == 0) {
            settings.setLastPeriodicCheckTime(currentTime);
        } else {
            int periodicCheckInterval = settings.getPeriodicCheckInterval();
            if (lastCheckTime + periodicCheckInterval * 60000L < currentTime) {
                if (!settings.isEnrolled()) {
                    preferences.runPeriodicUpdate();
                }
                settings.setLastPeriodicCheckTime(currentTime);
            }
        }
    }

    /**
     * For enrolled devices with the setting enabled, a lock label of "-1" turns the setting off
     * and any other label turns it on.
     */
    private void applyDeviceSetting() {
        if (settings.isEnrolled() && settings.isPelleTiaSettingEnabled()) {

            PelleTiaClient client = new PelleTiaClient(context);
            String lockLabel = settings.getLockLabel();
            if (!lockLabel.equals("-1")) {
                client.setPelleTia(true);
            } else {
                client.setPelleTia(false);
            }
        }
    }

    /**
     * Checks for updates through the update handler on every pass.
     */
    private void refreshDeviceState(Context context) {
        if (downloadManager == null)
            downloadManager = new MdmUpdateHandler(context);
        downloadManager.checkUpdates();
    }

    /**
     * Applies the setting named in settings, but only when enrolled and a stored setting exists.
     */
    private void applyStoredSetting() {
        if (settings.isEnrolled()) {
            if (settings.hasStoredSetting()) {
                String name = settings.getStoredSettingName();
                preferences.applyStoredSetting(name);
            }
        }
    }

    private void syncDeviceSettings() {
        preferences.syncDeviceSettings();
    }

    /**
     * Maps each policy state to a call: 0 sets the policy false, 2 sets it true, and any other
     * value leaves it alone. The state is read through static DeviceManager methods.
     */
    private void applyDeviceRestrictions(Context context) {
        if (deviceController == null)
            deviceController = DeviceManagerFactory.getInstance().getDeviceManager(context);

        if (DeviceManager.getPrimaryPolicyState() == 0) {
            deviceController.setPrimaryPolicy(false);
        } else if (DeviceManager.getPrimaryPolicyState() == 2) {
            deviceController.setPrimaryPolicy(true);
        }

        if (DeviceManager.getSecondaryPolicyState() == 0) {
            deviceController.setSecondaryPolicy(false);
        } else if (DeviceManager.getSecondaryPolicyState() == 2) {
            deviceController.setSecondaryPolicy(true);
        }
    }

    /**
     * Calls every check in a fixed order, each inside its own try/catch, so one failure is logged
     * and reported and the next check still runs. The result is true when log sending, the
     * readiness check, a pending unlock, periodic sync, either token or a pending lock did
     * something.
     */
    public boolean runAllChecks(Context context, long currentTime) {
        boolean isReady = false;
        try {
            // incrementCounter's failures are only logged, not reported like the other steps'.
            incrementCounter();
        } catch (Exception e) {
            AppLogger.error("AvailabilityChecker", "Exception: " + e.getMessage());
        }
        try {
            // Must run early: on an upgrade it flags a reset that applyPendingReset acts on later
            // in this same pass.
            checkMessagingState(context);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            applyStoredSetting();
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            checkEnrollment(context);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            // Clears the network flag before checkConnectionTime, which runs near the end and may
            // set it again.
            updateNetworkFlag(context);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            checkPasscodeReset(currentTime);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            checkResetPasswordToken(currentTime);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            boolean isSupported = policyManager.isOptionEnabled("last_app_usage");
            if (isSupported)
                checkAppUsage(context, currentTime);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            checkAppUsageDuration(currentTime);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            checkDailyTask(currentTime);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            applyPendingReset();
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            boolean isSupported = policyManager.isOptionEnabled("instant_device_network_data");
            if (isSupported)
                checkInstantNetworkData(currentTime);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            if (policyManager.isOptionEnabled("mock_gps_enabled") || policyManager.isOptionEnabled("mock_gps_apps"))
                checkMockLocation(currentTime);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            boolean isSupported = policyManager.isOptionEnabled("brightness");
            if (isSupported)
                checkBrightnessPolicy(currentTime);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            boolean isSupported = policyManager.isOptionEnabled("not_granted_permissions");
            if (isSupported)
                checkNotGrantedPermissions(currentTime);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            applyDeviceRestrictions(context);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            // A plain assignment is enough here because isReady is still false at this point.
            // Every later step ORs into it.
            isReady = sendLogsIfNeeded(context, currentTime);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            // isReady(context) is called before the || so that it always runs and stores the root
            // status, even when isReady is already true.
            isReady = isReady(context) || isReady;
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            refreshConfig(context);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            checkPolicyRefresh(context, currentTime);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            syncDeviceSettings();
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            handleLockState();
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            isReady = applyPendingUnlock() || isReady;
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            checkPeriodicUpdate(currentTime);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            checkContactBackup(currentTime);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            checkLocationUpload(currentTime);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            checkSecondaryUpload(currentTime);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            checkPlayStoreUpdate(context, currentTime);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            refreshDeviceState(context);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            boolean needSync = checkPeriodicSync(currentTime);
            isReady = needSync || isReady;
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            cleanStaleAppDownloads(context);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            refreshLogs(context);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            cleanFailedApks(context, currentTime);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            logManager.checkPendingInstalls();
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            checkResumeDownloads(currentTime);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            checkConnectionTime(currentTime);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck", e);
            Util.reportException(e, context);
        }
        try {
            isReady = applyPendingToken() || isReady;
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            isReady = applyStoredToken() || isReady;
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            isReady = applyPendingLock() || isReady;
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            checkLocationRestrictions();
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            checkScheduledBackups(currentTime);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            syncServerSetting(currentTime);
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            applyDeviceSetting();
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            updateAlwaysRunningService();
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logAndCheck: ", e);
            Util.reportException(e, context);
        }
        try {
            checkKioskEnrollment();
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "checkEnrollmentKiosk: ", e);
            Util.reportException(e, context);
        }
        // Example: if only the periodic sync ran in this pass, needSync makes the result true even
        // though no logs were sent.
        return isReady;
    }

    /**
     * Reports and records the value passed in when it moves by more than 5 while at or above the
     * critical level, or when it drops below critical from above. Example with critical 20: 50 to
     * 44 reports, 25 to 15 reports, 18 to 15 does not.
     */
    public void checkBatteryLevelChange(Context context, float currentLevel) {
        float lastLevel = settings.getLastBatteryLevel();
        float criticalBatteryPercentage = settings.getCriticalBatteryPercentage();

        boolean needLocationUpdate = false;

        if (currentLevel >= criticalBatteryPercentage
                && Math.abs(currentLevel - lastLevel) > 5) {
            needLocationUpdate = true;
        } else if (currentLevel < criticalBatteryPercentage
                && lastLevel > criticalBatteryPercentage) {
            needLocationUpdate = true;
        }

        if (needLocationUpdate) {
            policyManager.reportDataUsage(context, 10);
            settings.setLastBatteryLevel(currentLevel);
        }
    }

    /**
     * Same rule as checkBatteryLevelChange. With critical 80, a move from 82 to 90 reports, 85 to
     * 70 reports, and 85 to 88 does not. The last value is stored only when a report is made.
     */
    public void checkRamUsage(Context context, float appsTotalRam) {
        float lastRamUsage = settings.getLastRamUsage();
        float criticalRamUsage = settings.getCriticalRamUsage();

        boolean updateLocation = false;

        if (appsTotalRam >= criticalRamUsage &&
                Math.abs(appsTotalRam - lastRamUsage) > 5) {
            updateLocation = true;
        } else if (appsTotalRam < criticalRamUsage
                && lastRamUsage > criticalRamUsage) {
            updateLocation = true;
        }


        if (updateLocation) {
            policyManager.reportRamUsage(context, 10, true);
            settings.setLastRamUsage(appsTotalRam);
        }
    }

    /**
     * Runs every option-gated diagnostic once the interval elapses, or on every call in test mode.
     * The time is written last, so an exception part way through leaves it unchanged and
     * everything runs again on the next call.
     */
    public void logDeviceState(Context context, long currentTime) {
        try {
            int diagnosticInterval = settings.getDiagnosticInterval();

            long lastLogTime = settings.getLastDiagnosticTime();

            if (lastLogTime + diagnosticInterval * 60000L < currentTime || testModeChecker.isTestMode()) {

                boolean isCpuLoadSupported = policyManager.isOptionEnabled("cpu");
                if (isCpuLoadSupported)
                    policyManager.logCpu();

                boolean isBatterySupported = policyManager.isOptionEnabled("battery");
                if (isBatterySupported)
                    policyManager.logBattery();

                boolean isPowerSaveModeSupported = policyManager.isOptionEnabled("power_save_mode");
                if (isPowerSaveModeSupported)
                    policyManager.logPowerSaveMode();

                boolean isIgnoreBatterySupported = policyManager.isOptionEnabled("ignore_battery_optimizations");
                if (isIgnoreBatterySupported)
                    policyManager.logIgnoreBatteryOptimizations();

                boolean isRamSupported = policyManager.isOptionEnabled("ram");
                if (isRamSupported) {
                    float ramUsage = policyManager.getRamUsage();
                    checkRamUsage(context, ramUsage);
                }

                boolean isDataUsageSupported = policyManager.isOptionEnabled("most_data_usage");
                if (isDataUsageSupported) {
                    // The data-usage value is what gets passed to checkBatteryLevelChange and
                    // compared with the battery thresholds there.
                    float currentBatteryUsage = policyManager.getDataUsage();
                    checkBatteryLevelChange(context, currentBatteryUsage);
                }

                boolean isSimInfoSupported = policyManager.isOptionEnabled("sim_info");
                if (isSimInfoSupported)
                    policyManager.logSimInfo();

                settings.setLastDiagnosticTime(currentTime);
            }
        } catch (Exception e) {
            AppLogger.exception("AvailabilityChecker", "logState: ", e);
            Util.reportException(e, context);
        }
    }

    /**
     * Copies the pending unlock password, type, time and mode into the active unlock fields and
     * clears the pending set. Nothing is copied when no pending password exists. preferences then
     * saves its state in both cases.
     */
    public void saveCurrentState() {
        String unlockPassword = settings.getPendingUnlockPassword();
        if (unlockPassword != null) {
            settings.setUnlockPassword(unlockPassword);
            settings.setUnlockType(settings.getPendingUnlockType());
            settings.setUnlockTime(settings.getPendingUnlockTime());
            settings.setUnlockMode(settings.getPendingUnlockMode());

            settings.clearPendingUnlock();
        }
        preferences.saveState();
    }

    public boolean checkNow() {
        // A single timestamp is used for both diagnostics and the checks, so every timer in the
        // pass compares against the same instant.
        long currentTime = new Date().getTime();
        logDeviceState(context, currentTime);
        return runAllChecks(context, currentTime);
    }

    /**
     * Splits at the last dot and weights the left part by 1000 on each level, so each part after
     * the first must stay below 1000 to keep ordering. Example: "2.3.14" becomes
     * (2*1000+3)*1000+14 = 2,003,014. A non-numeric part makes Long.valueOf throw
     * NumberFormatException.
     */
    public long parseVersionCode(String version) {
        version = version.trim();

        if (version.contains(".")) {
            int pos = version.lastIndexOf('.');
            return  parseVersionCode(version.substring(0, pos)) * 1000L +
                    parseVersionCode(version.substring(pos + 1));
        }
        else
            return Long.valueOf(version);
    }

    /**
     * Returns true only when logs were handed to preferences for sending, which feeds
     * runAllChecks' result.
     */
    public boolean sendLogsIfNeeded(Context context, long currentTime) {
        boolean result = false;
        if (shouldSendLogs(currentTime)) {
            preferences.sendLogs(context, currentTime);
            result = true;
        }
        return result;
    }
}
