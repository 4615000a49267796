/*
 * Enforces device policy through managed-app APIs: it pins the device to one app with lock task
 * mode and installs or removes packages through PackageInstaller sessions. Each kiosk method sets
 * the lock task package list on the object from createSensorManager before ActivityLauncher opens
 * the target. Install and uninstall hand off to the superclass when running in a work profile
 * whose parent is not device owner. Install streams the APK into a session and commits it with a
 * broadcast callback. Uninstall first allows uninstallation, then records the request in
 * PolicyManager.
 */
package app.policy;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.Util;
import app.devicepolicy.ActivityLauncher;
import com.lannomex.android.bormdm.app.management.app.AppInfo;
import app.policy2.PolicyManager;
import com.lannomex.android.bormdm.app.services.AvailabilityCheckerService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Implements policy using managed app APIs
 */
@TargetApi(Build.VERSION_CODES.M)
public class ManagedAppPolicy extends UserRestrictionEnabler {

  private String tag = ManagedAppPolicy.class.getSimpleName();

  public ManagedAppPolicy(Context context) {
    super(context);
  }

  /**
   * The session id is the request code, so each install session gets its own PendingIntent instead
   * of reusing an earlier one. FLAG_MUTABLE lets the installer add its status extras to the
   * broadcast, and setPackage keeps it within this app.
   */
  private IntentSender createInstallCallback(
      Context context, int sessionId) {
    String action = "com.lannomex.android.bormdm.app.INSTALL_COMPLETE";
    Intent intent = new Intent(action);
    intent.setPackage(context.getPackageName());
    PendingIntent pendingIntent = PendingIntent.getBroadcast(
        context, sessionId, intent, PendingIntent.FLAG_MUTABLE);
    return pendingIntent.getIntentSender();
  }

  /**
   * Compares class names across every running service ActivityManager reports, returning false
   * when none match, including when the list is empty.
   */
  private boolean isServiceRunning(Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) context.
        getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Puts only this app's own package on the lock task list, then opens it in that mode; any
   * exception is logged and swallowed.
   */
  @Override
  public void setPelleTia() {
    try {
      String launcherPackage = context.getPackageName();
      ArrayList<String> packages = new ArrayList<String>();
      packages.add(launcherPackage);

      DeviceManagerFactory.getInstance().createSensorManager(context).setLockTaskPackages(packages.toArray(
          new String[packages.size()]));
      ActivityLauncher al = new ActivityLauncher();
      al.disableKioskActivity(context);
      al.openPelleTia(context, launcherPackage);
    } catch (Exception e) {
      AppLogger.exception(tag, "setPelleTia: ", e);
    }
  }

  /**
   * Acts only when the wanted state and the lock task state disagree, or when single-app mode is
   * wanted but AvailabilityCheckerService is not running. For example, with package "x", state
   * LOCKED and the checker running, all three flags are false and nothing happens.
   * firstEnrollBypass suppresses every change.
   */
  @Override
  public void setSingleAppMode(String packageName, boolean installDevMsg, boolean firstEnrollBypass) {
    try {

      ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      boolean value = isServiceRunning(AvailabilityCheckerService.class);

      //a null package turns single app mode off
      boolean disablePolicy = packageName == null ? true : false;

      //single app mode should be off but lock task mode is still active
      boolean isBlockedKioskMode = (disablePolicy && am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED) ? true : false;
      //single app mode should be on but lock task mode is not active
      boolean isUnblockedKioskMode = (!disablePolicy && am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) ? true : false;
      //single app mode should be on while the availability checker is not running
      boolean blocked = (disablePolicy == false && value == false) ? true : false;

      boolean blockKioskMode = (isUnblockedKioskMode == true || isBlockedKioskMode == true || blocked == true) ? true : false;
      boolean pass = blockKioskMode == true && firstEnrollBypass == false;
      if (pass) {
        ActivityLauncher al = new ActivityLauncher();
        al.disableKioskActivity(context);

        if (packageName != null) {
          ArrayList<String> packages = new ArrayList<String>();
          packages.add(packageName);
          // Default allowed packages are appended so they stay launchable while lock task is
          // active.
          Util.addDefaultAllowedPackages(context, packages);

          // The list must be in place before openSingleApp, or the target app cannot enter lock
          // task.
          DeviceManagerFactory.getInstance().createSensorManager(context).setLockTaskPackages(packages.toArray(
              new String[packages.size()]));

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // LOCK_TASK_FEATURE_NONE turns off every system UI feature, such as home and
            // notifications, during lock task.
            DeviceManagerFactory.getInstance().createSensorManager(context).setLockTaskFeatures(DevicePolicyManager.LOCK_TASK_FEATURE_NONE);
          }
          al.openSingleApp(context, packageName);
        } else {
          // An empty list means no app may stay in lock task, and the disable screen is opened.
          DeviceManagerFactory.getInstance().createSensorManager(context).setLockTaskPackages();
          al.openKioskDisable(context);
        }
      }
    } catch (Exception e) {
      AppLogger.exception(tag, "setSingleAppMode: ", e);
    }
  }

  @Override
  public void uninstallApp(AppInfo appInfo) {
    boolean ws = Util.isWorkProfile(context) && !new PreferenceStore(context).isParentDeviceOwner();
    if (ws) { super.uninstallApp(appInfo); return; }
    try {
      // Uninstallation must be allowed for the CHILD instance before the installer is asked to
      // remove the package.
      super.setUninstallationAllowed(true, Util.InstanceType.CHILD);
      Intent intent = new Intent("com.lannomex.android.bormdm.app.UNINSTALL_COMPLETE");
      intent.setPackage(context.getPackageName());

      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
      context.getPackageManager().getPackageInstaller().uninstall(appInfo.getPackageName(), pendingIntent.getIntentSender());
      // The flag is set only if uninstall() returned without throwing; the outcome arrives later
      // through the PendingIntent.
      new PolicyManager(context).setUninstallRequested(true);
    } catch (Exception ex) {
      AppLogger.exception(tag, "cannot uninstall: " + appInfo, ex);
    }
  }

  @Override
  public void installApp(AppInfo appInfo, String appLocation, boolean SILENT) {
    boolean ws = Util.isWorkProfile(context) && !new PreferenceStore(context).isParentDeviceOwner();
    if (ws) { super.installApp(appInfo, appLocation, SILENT); return; }

    try {
      InputStream in = new FileInputStream(appLocation);

      PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();

      PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      params.setAppPackageName(appInfo.getPackageName());
      int sessionId = packageInstaller.createSession(params);
      PackageInstaller.Session session = packageInstaller.openSession(sessionId);
      // Offset 0 and length -1 write the whole stream with no declared size.
      OutputStream out = session.openWrite("COSU", 0, -1);
      byte[] buffer = new byte[65536];
      int c;
      while ((c = in.read(buffer)) != -1) {
        out.write(buffer, 0, c);
      }
      // fsync makes the written bytes durable before the session is committed.
      session.fsync(out);
      in.close();
      out.close();

      // Commit happens only after both streams are closed; the result comes back asynchronously as
      // the INSTALL_COMPLETE broadcast.
      session.commit(createInstallCallback(context, sessionId));
    } catch (Exception e) {
      AppLogger.warn(tag, "Exception at install " + e.getMessage());
      new AppPushResultSender(context).sendFailureResult(appInfo, "Cannot install: " + e.getMessage());
      finish(false);
    }
  }

  /**
   * Returns true even when install calls are handed to the superclass.
   */
  @Override
  public boolean supportsSilentInstall() {
    return true;
  }
}
