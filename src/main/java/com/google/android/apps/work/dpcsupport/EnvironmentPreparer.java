/*
 * Runs a fixed chain of steps that makes Play Store and Play Services usable for an admin, then
 * reports one outcome to a callback supplied by the caller. prepareEnvironment stores the callback
 * and options in fields, checks preconditions, then starts checkPlayStoreVersion. Each step calls
 * the next one directly or from an asynchronous download, install, checkin or update callback, in
 * the order Play Store, Play Services, enroller-account removal, work account authenticator. Any
 * step can end the chain through fail, and the last one ends it through success, while
 * updateProgress reports rising fractions taken from the PROGRESS constants. When an update fails
 * but the installed version still meets the minimum, the chain goes on instead of failing.
 */
package com.google.android.apps.work.dpcsupport;

import android.Manifest;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.PlayStoreDownloader.DownloadCompleteListener;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.InputStream;
import java.util.Collections;

/**
 * Prepares the working environment according to {@link WorkingEnvironmentOptions}: ensures the
 * required Play Store and Play Services versions, removes enroller accounts and enables the work
 * account authenticator.
 */
class EnvironmentPreparer {
  /**
   * System feature name; when the package manager reports it, prepareEnvironment skips the
   * device-provisioned check.
   */
  static final String FEATURE_ARC_DEVICE_MANAGEMENT = "org.chromium.arc.device_management";
  /**
   * Progress fractions passed to the callback in this order as the chain advances; the gap between
   * the Play Store check and downloaded values, and the gap between the Play Services check and
   * finished values, are filled by scaled download and update progress.
   */
  static final float PROGRESS_PLAY_STORE_CHECK_UPDATE = 0.05f;
  static final float PROGRESS_PLAY_STORE_DOWNLOADED = 0.25f;
  static final float PROGRESS_PLAY_STORE_UPDATE_FINISHED = 0.40f;
  static final float PROGRESS_PLAY_SERVICES_CHECK_UPDATE = 0.45f;
  static final float PROGRESS_PLAY_SERVICES_UPDATE_FINISHED = 0.7f;
  static final float PROGRESS_WORK_ACCOUNT_REMOVED = 0.8f;
  static final float PROGRESS_ACCOUNT_AUTHENTICATOR_ENABLED = 1.0f;

  /**
   * Set by each prepareEnvironment call and used by fail, success and updateProgress; a later call
   * replaces it, so callbacks still pending from an earlier run report to the newer callback.
   */
  private WorkingEnvironmentCallback workingEnvironmentCallback ;
  /**
   * Options of the current run; the private steps read it, so they depend on prepareEnvironment
   * having set it first.
   */
  private WorkingEnvironmentOptions option;
  private final Context context;
  private final ComponentName admin;
  private final Handler backgroundHandler;
  private final DevicePolicyManager devicePolicyManager;
  private final DevicePolicyManagerHelper devicePolicyManagerHelper;
  private final WorkAccountApiHelper workAccountApiHelper;
  private final DisableEnrollerAccountSyncHelper disableEnrollerAccountSyncHelper;
  private final DisableSystemInstallers disableSystemInstallers;

  private PlayServicesAndStoreUtils playServicesAndStoreUtils;

  /**
   * Permissions the host manifest must declare; prepareEnvironment fails with FAILED_PRECONDITION
   * when PreconditionsHelper reports them missing.
   */
  private static final String[] REQUIRED_PERMISSIONS = new String[] {
      "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION", "android.permission.GET_ACCOUNTS",
      "android.permission.MANAGE_ACCOUNTS", "android.permission.WRITE_SYNC_SETTINGS",
      "com.google.android.providers.gsf.permission.READ_GSERVICES" };

  EnvironmentPreparer(final Context context, final ComponentName admin,
      final Handler backgroundHandler) {
    // Builds the default account, sync and installer helpers and passes them to the full
    // constructor.
    this(
        context,
        admin,
        backgroundHandler,
        new WorkAccountApiHelper(context),
        new DisableEnrollerAccountSyncHelper(context),
        new DisableSystemInstallers(context, admin));
  }

  /**
   * Takes the account, sync and installer helpers from the caller, while the device policy helper
   * and the version utilities are always created here.
   */
  EnvironmentPreparer(final Context context, final ComponentName admin,
      final Handler backgroundHandler, WorkAccountApiHelper workAccountApiHelper,
      DisableEnrollerAccountSyncHelper disableEnrollerAccountSyncHelper,
      final DisableSystemInstallers disableSystemInstallers) {
    this.context = context;
    this.admin = admin;
    this.backgroundHandler = backgroundHandler;
    devicePolicyManager = (DevicePolicyManager) context
        .getSystemService(Context.DEVICE_POLICY_SERVICE);
    devicePolicyManagerHelper = new DevicePolicyManagerHelper(context);
    playServicesAndStoreUtils = new PlayServicesAndStoreUtils(context);
    this.workAccountApiHelper = workAccountApiHelper;
    this.disableEnrollerAccountSyncHelper = disableEnrollerAccountSyncHelper;
    this.disableSystemInstallers = disableSystemInstallers;
  }

  private void checkPlayServicesVersion() {
    // With the check turned off, the chain jumps straight to the Play Services finished progress
    // and enroller-account removal without reading the installed version.
    if(!option.checkPlayServices){
      // Skip the Play Services check.
      updateProgress(PROGRESS_PLAY_SERVICES_UPDATE_FINISHED);
      removeEnrollerAccounts();
      return;
    }
    Log.i("dpcsupport", "Ensuring Play Services has required version.");
    // Only a device or profile owner can start an update, so it is held to the preferred version,
    // never below the required one; any other caller only needs the required minimum, since it has
    // no way to update.
    if (devicePolicyManagerHelper.isDeviceOrProfileOwner()) {
      if (playServicesAndStoreUtils
          .isPlayServicesUpToDate(option.preferredPlayServicesVersion)) {
          updateProgress(PROGRESS_PLAY_SERVICES_UPDATE_FINISHED);
          removeEnrollerAccounts();
      } else {
        // Update Play Services asynchronously.
        updateProgress(PROGRESS_PLAY_SERVICES_CHECK_UPDATE);
        updatePlayServices();
      }
    } else {
      // Not a device owner or profile owner, cannot update Play Services.
      if (playServicesAndStoreUtils.isPlayServicesVersionCompatible()) {
        updateProgress(PROGRESS_PLAY_SERVICES_UPDATE_FINISHED);
        removeEnrollerAccounts();
      } else {
        Log.e("dpcsupport", "Play Services needs to be updated, but cannot update.");
        fail(Error.PLAY_SERVICES_OUTDATED);
      }
    }
  }

  private void checkPlayStoreVersion() {
    Log.i("dpcsupport", "Ensuring Play Store has required version.");
    // Only a device owner on Android M or later downloads and installs Play Store; any other
    // caller continues if the installed version meets the minimum and fails with
    // PLAY_STORE_OUTDATED otherwise.
    if (devicePolicyManagerHelper.isDeviceOwner() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (playServicesAndStoreUtils
          .isPlayStoreUpToDate(option.preferredPlayStoreVersion)) {
        updateProgress(PROGRESS_PLAY_STORE_UPDATE_FINISHED);
        checkPlayServicesVersion();
      } else {
        // Download and install Play Store asynchronously.
        updateProgress(PROGRESS_PLAY_STORE_CHECK_UPDATE);
        downloadPlayStore();
      }
    } else {
      // Cannot download Play Store.
      if (playServicesAndStoreUtils.isPlayStoreVersionCompatible()) {
        updateProgress(PROGRESS_PLAY_STORE_UPDATE_FINISHED);
        checkPlayServicesVersion();
      } else {
        Log.e("dpcsupport", "Play Store needs to be updated, but cannot update.");
        fail(Error.PLAY_STORE_OUTDATED);
      }
    }
  }

  /**
   * Downloads the Play Store APK and hands the stream to installPlayStore; a failed download is
   * tolerated when the installed Play Store already meets the minimum.
   */
  private void downloadPlayStore() {
    Log.i("dpcsupport", "Downloading Play Store.");
    new PlayStoreDownloader(context, backgroundHandler)
        .downloadPlayStore(new DownloadCompleteListener() {
          @Override
          public void onComplete(final InputStream playStoreApkInputStream) {
            Log.i("dpcsupport", "Play Store download complete.");
            updateProgress(PROGRESS_PLAY_STORE_DOWNLOADED);
            installPlayStore(playStoreApkInputStream);
          }

          @Override
          public void onFailure(final Error error) {
            Log.i("dpcsupport", "Play Store download failed.");
            if (playServicesAndStoreUtils.isPlayStoreVersionCompatible()) {
              updateProgress(PROGRESS_PLAY_STORE_UPDATE_FINISHED);
              checkPlayServicesVersion();
            } else {
              // The downloader's own error is passed on unchanged.
              fail(error);
            }
          }

          @Override
          public void onProgressChange(float progress) {
            // Maps download progress onto the 0.05 to 0.25 band; for example, a download fraction
            // of 0.5 becomes 0.05 + 0.5 × 0.20 = 0.15.
            updateProgress(PROGRESS_PLAY_STORE_CHECK_UPDATE + progress
                * (PROGRESS_PLAY_STORE_DOWNLOADED - PROGRESS_PLAY_STORE_CHECK_UPDATE));
          }
        });
  }

  /**
   * Last step of the chain; when the option is off, success is reported without the final 1.0
   * progress value.
   */
  private void enableWorkAccountAuthenticator() {
    if(!option.enableWorkAccountAuthenticator){
        // Skip enabling the work account authenticator.
        success();
        return;
    }
    Log.i("dpcsupport", "Enabling work account authenticator.");
    // A null result means the authenticator was enabled; any other Error ends the chain through
    // fail.
    final Error error = new WorkAccountAuthenticatorEnabler(context, admin,
        devicePolicyManagerHelper, workAccountApiHelper)
        .enableWorkAuthenticator();
    if (error == null) {
      updateProgress(PROGRESS_ACCOUNT_AUTHENTICATOR_ENABLED);
      success();
    } else {
      fail(error);
    }
  }

  /**
   * Installs the downloaded APK; as with the download, a failed install ends the chain only when
   * the installed Play Store is below the minimum, and every other outcome leads on to
   * checkPlayServicesVersion.
   */
  private void installPlayStore(final InputStream playStoreApkInputStream) {
    Log.i("dpcsupport", "Installing Play Store.");
    new PlayStoreInstaller(context, admin, backgroundHandler)
        .installPlayStore(playStoreApkInputStream, new WorkingEnvironmentCallback() {
          @Override
          public void onFailure(final Error error) {
            Log.i("dpcsupport", "Play Store install failed.");
            if (playServicesAndStoreUtils.isPlayStoreVersionCompatible()) {
              updateProgress(PROGRESS_PLAY_STORE_UPDATE_FINISHED);
              checkPlayServicesVersion();
            } else {
              fail(error);
            }
          }

          @Override
          public void onSuccess() {
            Log.i("dpcsupport", "Play Store installation complete.");
            updateProgress(PROGRESS_PLAY_STORE_UPDATE_FINISHED);
            checkPlayServicesVersion();
          }
        });
  }

  /**
   * Reads the global DEVICE_PROVISIONED setting; a missing value defaults to 0 and so counts as
   * not provisioned.
   */
  private boolean isDeviceProvisioned() {
    return Settings.Global.getInt(context.getContentResolver(),
        Settings.Global.DEVICE_PROVISIONED, 0) == 1;
  }

  /**
   * Runs just before the Play Services update is scheduled, and acts only for a profile owner.
   */
  private void killPlayIfNecessary() {
    if (!devicePolicyManagerHelper.isProfileOwner()) {
      return;
    }

    // killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission, so the
    // hide-and-unhide path is taken when it is not granted.
    if (context.checkCallingOrSelfPermission(Manifest.permission.KILL_BACKGROUND_PROCESSES)
        == PackageManager.PERMISSION_GRANTED) {
      Log.i("dpcsupport", "Trying to kill Play app using killBackgroundProcesses.");
      final ActivityManager am = (ActivityManager) context.getSystemService(
          Context.ACTIVITY_SERVICE);
      am.killBackgroundProcesses("com.android.vending");
    } else {
      // Hiding and unhiding the Play Store stops its process.
      Log.i("dpcsupport", "Missing KILL_BACKGROUND_PROCESSES, use setApplicationHidden to"
          + " kill Play");
      devicePolicyManager.setApplicationHidden(admin, "com.android.vending", true);
      devicePolicyManager.setApplicationHidden(admin, "com.android.vending", false);
    }
  }

  /**
   * A device owner must succeed in removing enroller accounts to go on; other admins skip removal
   * but still report the same progress value.
   */
  private void removeEnrollerAccounts() {
    if (!devicePolicyManagerHelper.isDeviceOwner()) {
      // Only a device owner removes enroller accounts.
      updateProgress(PROGRESS_WORK_ACCOUNT_REMOVED);
      enableWorkAccountAuthenticator();
      return;
    }

    Log.i("dpcsupport", "Removing enroller accounts.");
    if (new EnrollerAccountRemover(context).removeEnrollerAccounts()) {
      updateProgress(PROGRESS_WORK_ACCOUNT_REMOVED);
      enableWorkAccountAuthenticator();
    } else {
      fail(Error.FAILED_TO_REMOVE_ENROLLER_ACCOUNT);
    }
  }

  /**
   * Builds the update listener first, then waits for checkin to complete before scheduling the
   * Play Services update.
   */
  private void updatePlayServices() {
    // Outcome handling for the update: success continues the chain, and failure continues only
    // when the installed Play Services meets the required minimum.
    final WorkingEnvironmentCallback updateMonitor = new WorkingEnvironmentCallback() {
      @Override
      public void onFailure(Error error) {
        if (playServicesAndStoreUtils.isPlayServicesVersionCompatible()) {
          updateProgress(PROGRESS_PLAY_SERVICES_UPDATE_FINISHED);
          removeEnrollerAccounts();
        } else {
          fail(error);
        }
      }

      @Override
      public void onSuccess() {
        updateProgress(PROGRESS_PLAY_SERVICES_UPDATE_FINISHED);
        removeEnrollerAccounts();
      }

      @Override
      public void onProgressChange(float progress) {
        // Maps update progress onto the 0.45 to 0.7 band; for example, a fraction of 0.4 gives
        // 0.45 + 0.4 × 0.25 = 0.55.
        updateProgress(PROGRESS_PLAY_SERVICES_CHECK_UPDATE + progress
            * (PROGRESS_PLAY_SERVICES_UPDATE_FINISHED - PROGRESS_PLAY_SERVICES_CHECK_UPDATE));
      }
    };
    new CheckinHelper(context, backgroundHandler)
        .ensureCheckinComplete(new WorkingEnvironmentCallback() {
          @Override
          public void onFailure(final Error error) {
            // A failed checkin gets the same fallback as a failed update.
            if (playServicesAndStoreUtils.isPlayServicesVersionCompatible()) {
              updateProgress(PROGRESS_PLAY_SERVICES_UPDATE_FINISHED);
              removeEnrollerAccounts();
            } else {
              fail(error);
            }
          }

          @Override
          public void onSuccess() {
            // Stops the Play Store process, for a profile owner only, before the update is
            // scheduled.
            killPlayIfNecessary();
            Log.i("dpcsupport", "Updating Play Services.");
            new PlayServicesUpdateScheduler(context, backgroundHandler)
                .updatePlayServices(updateMonitor);
          }
        });
  }

  /**
   * Entry point for one run; each early return below reports through fail, and a run that passes
   * every precondition continues in checkPlayStoreVersion.
   */
  void prepareEnvironment(WorkingEnvironmentCallback callback,
      final WorkingEnvironmentOptions option) {
    this.workingEnvironmentCallback = callback;
    this.option = option;
    // Preconditions
    if (!playServicesAndStoreUtils.isPlayStoreInstalled()) {
      fail(Error.PLAY_STORE_NOT_FOUND);
      return;
    }
    if (!playServicesAndStoreUtils.isPlayServicesInstalled()) {
      fail(Error.PLAY_SERVICES_NOT_FOUND);
      return;
    }
    // On devices with the ARC device-management feature this check is skipped; elsewhere the run
    // fails until DEVICE_PROVISIONED is 1.
    if (!useArcPlusPlusDeviceManagement() && !isDeviceProvisioned()) {
      Log.e("dpcsupport", "SetupWizard is still running. Please wait for "
          + "onProfileProvisioningComplete before calling");
      fail(Error.FAILED_PRECONDITION);
      return;
    }
    final PreconditionsHelper preconditionsHelper =
        new PreconditionsHelper(context, admin, devicePolicyManagerHelper);
    if (!preconditionsHelper.ensureHasPermissions(REQUIRED_PERMISSIONS)) {
      Log.e("dpcsupport", "Must have expected permissions in manifest for provisioning.");
      fail(Error.FAILED_PRECONDITION);
      return;
    }
    // GOOGLE_PLAY_SERVICES_VERSION_CODE is the version of the client library compiled into the
    // app, which must not be below the minimum constant.
    if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE
        < PlayServicesAndStoreConstants.PLAY_SERVICES_MIN_VERSION) {
      Log.e("dpcsupport", "Must have gmscore sdk version at least "
          + PlayServicesAndStoreConstants.PLAY_SERVICES_MIN_VERSION);
      fail(Error.FAILED_PRECONDITION);
      return;
    }
    // On Android O, a profile owner makes sure Chrome is installed and cannot be uninstalled.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && devicePolicyManagerHelper.isProfileOwner()) {
      try {
        // MATCH_UNINSTALLED_PACKAGES lets the lookup find the package even when it is not
        // installed for this user; a clear FLAG_INSTALLED bit then triggers enableSystemApp.
        final PackageInfo chrome = context.getPackageManager().getPackageInfo(
            "com.android.chrome", PackageManager.MATCH_UNINSTALLED_PACKAGES);
        if ((chrome.applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
          Log.i("dpcsupport", "Enabling Chrome");
          devicePolicyManager.enableSystemApp(admin, "com.android.chrome");
        }
        Log.i("dpcsupport", "Prevent uninstall of Chrome");
        devicePolicyManager.setUninstallBlocked(admin, "com.android.chrome", true);
      } catch (PackageManager.NameNotFoundException e) {
        // A missing package is only logged, and the run goes on.
        Log.w("dpcsupport", "Chrome not found.", e);
      }
    }
    disableEnrollerAccountSyncHelper.disableSyncIfNecessary();

    // Only a device or profile owner reaches the installer cleanup, which is called here with an
    // empty list.
    if (devicePolicyManagerHelper.isProfileOwner() || devicePolicyManagerHelper.isDeviceOwner()) {
      disableSystemInstallers.cleanUpBlacklistedInstallers(Collections.<String>emptyList());
    }

    checkPlayStoreVersion();
  }

  /**
   * True when the ARC device-management system feature is present.
   */
  private boolean useArcPlusPlusDeviceManagement() {
    return context.getPackageManager().hasSystemFeature(FEATURE_ARC_DEVICE_MANAGEMENT);
  }

  /**
   * fail, success and updateProgress forward to the callback stored by the latest
   * prepareEnvironment call, so none of them may run before that call.
   */
  private void fail(final WorkingEnvironmentCallback.Error error) {
    workingEnvironmentCallback.onFailure(error);
  }

  private void success() {
    workingEnvironmentCallback.onSuccess();
  }

  private void updateProgress(float progress) {
    workingEnvironmentCallback.onProgressChange(progress);
  }
}
