/*
 * Keeps a target package in the foreground while the screen is on. A TopTaskChecker posted on the
 * main-thread handler reads the top package names, relaunches the target (or
 * LockedOutDeviceActivity on a locked-out device) through launchForTasks, and reschedules itself
 * through Util. The target package, password flag, handler and checker are static, so the static
 * setters and scheduleCheck/cancelCheck work without a service reference. topTaskChecker is
 * created only in onCreate, so the service must be running before scheduleCheck is used.
 */
package com.lannomex.android.bormdm.app;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.lannomex.android.bormdm.app.activities.LockedOutDeviceActivity;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

public class SingleAppService extends Service {
    /**
     * Bound to the main looper, so the checker and everything it calls run on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    private static String targetPackage;
    private static boolean hasPassword;
    /**
     * Replaced on each onCreate; as an inner class, it reads this service's instance fields.
     */
    private static TopTaskChecker topTaskChecker;
    private Context context;
    private AndroidHelper taskLister;
    private ScreenStateReceiver screenReceiver;
    private PackageManager packageManager;
    private PrefManager deviceStateChecker;
    /**
     * Ensures lockTaskController.initialize() runs once per service instance, on the first
     * non-null package seen.
     */
    private boolean initialized = false;
    /**
     * Set when the locked-out target branch in launchForTasks fires; nothing in this class clears
     * it, so that branch runs at most once per instance.
     */
    private boolean lockTaskLaunched = false;
    private boolean launched = false;
    private LockTaskController lockTaskController;

    private Intent createLaunchIntent(String packageName, boolean hasPassword) {
        // on a locked-out device, launch LockedOutDeviceActivity instead of the app itself
        if (deviceStateChecker.isLockedOutDevice()) {
            Intent i = new Intent(this, LockedOutDeviceActivity.class);
            i.putExtra("hasPassword", hasPassword);
            return i;
        } else {
            return packageManager.getLaunchIntentForPackage(packageName);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void registerScreenReceiver() {
        screenReceiver = new ScreenStateReceiver();
        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        registerReceiver(screenReceiver, filter);
    }

    /**
     * Walks the package names in order and skips nulls. On a locked-out device, seeing the target
     * starts the intent once. Any non-target package starts it if launched is false, and every
     * other case resets launched. Example: with ["other"] on three checks, the first starts the
     * intent, the second only clears launched, and the third starts it again.
     */
    public void launchForTasks(String[] applicationPackageNames, Intent targetIntent) {
        if (applicationPackageNames == null) {
            AppLogger.warn("SingleAppService", "Can't get top task.");
            return;
        }
        for (String pkg : applicationPackageNames) {
            if (pkg!=null) {
                if (!initialized) {
                    lockTaskController.initialize();
                    initialized = true;
                }
                if (deviceStateChecker.isLockedOutDevice() && pkg.equals(targetPackage) && !lockTaskLaunched && !launched) {
                    startIntent(targetIntent);
                    lockTaskLaunched = true;
                    launched = true;
                }
                else if(!pkg.equals(targetPackage) && !launched){
                    startIntent(targetIntent);
                    launched = true;
                }
                else
                    launched = false;
            }
        }
    }

    /**
     * setFlags replaces any flags already on the intent. NEW_TASK is needed because a Service has
     * no activity task. The locked-out branch adds SINGLE_TOP, so an instance already on top
     * receives the intent instead of being stacked again.
     */
    public void startIntent(Intent targetIntent){
        if (deviceStateChecker.isLockedOutDevice()) {
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(targetIntent);
        }else{
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(targetIntent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // The context field is assigned first because the receiver and the checker pass it to
        // Util.
        if(taskLister == null)taskLister = new AndroidHelper(this);
        if(lockTaskController == null)lockTaskController = new LockTaskController(this);
        if(packageManager == null)packageManager = getPackageManager();
        if(deviceStateChecker == null)deviceStateChecker = new PrefManager(this);
        topTaskChecker = new TopTaskChecker();
        registerScreenReceiver();
    }

    @Override
    public void onDestroy() {
        if (screenReceiver != null) {
            try {
                unregisterReceiver(screenReceiver);
            } catch (IllegalArgumentException e) {
                AppLogger.error("SingleAppService", "IllegalArgumentException: " + e.getMessage());
            }
        }
        super.onDestroy();
    }

    private final class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                AppLogger.debug("SingleAppService", "Screen ON");
                Util.scheduleSingleAppService(SingleAppService.this.context);
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                AppLogger.debug("SingleAppService", "Screen OFF");
                Util.stopSingleAppService();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
            if (powerManager.isInteractive())
                Util.scheduleSingleAppService(context);
        }
        else{
            if(powerManager.isScreenOn())
                Util.scheduleSingleAppService(context);
        }
        return START_STICKY;
    }

    public static String getTargetPackage() {
        return targetPackage;
    }

    public static void setHasPassword(final boolean hasPassword) {
        SingleAppService.hasPassword = hasPassword;
    }

    public static void setTargetPackage(final String targetPackage) {
        SingleAppService.targetPackage = targetPackage;
    }

    public static void scheduleCheck(final long delay) {
        handler.postDelayed(topTaskChecker, delay);
    }

    public static void cancelCheck() {
        handler.removeCallbacks(topTaskChecker);
    }

    /**
     * Each run reschedules itself while the target has a launch intent. When createLaunchIntent
     * returns null, for example because the package has no launcher activity, the run stops
     * lockTaskController and does not reschedule. A device manager that does not support lock task
     * features is logged and ignored.
     */
    public class TopTaskChecker implements Runnable {
        @Override
        public void run() {
            String[] applicationPackageNames = taskLister.getTopPackageNames();
            Intent targetIntent = createLaunchIntent(targetPackage, hasPassword);
            if (targetIntent != null) {
                try {
                    DeviceManagerFactory.getInstance().getDeviceManager(context).setLockTaskFeatures(DevicePolicyManager.LOCK_TASK_FEATURE_NONE);
                } catch (NotSupportedException e) {
                    AppLogger.info("SingleAppService", "Not supported Lock Task Features.");
                }
                launchForTasks(applicationPackageNames, targetIntent);
                Util.scheduleSingleAppService(context);
            } else {
                AppLogger.debug("SingleAppService", targetPackage + " is not exist on this device.");
                lockTaskController.stop();
            }
        }
    }
}
