/*
 * Blocks listed apps by watching the foreground packages and opening a block screen over any
 * package in a static, process-wide list. Callers fill that list through the static methods and
 * drive checks with scheduleBlockCheck on a main-thread handler. Each posted check reads the top
 * packages, launches the block screen for matches and refreshes the blocking period. A screen
 * receiver registered in onCreate refreshes the period when the screen turns on and stops blocking
 * when it turns off. onCreate must run before any check is scheduled, because that is where the
 * shared task is created.
 */
package com.lannomex.android.bormdm.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.lannomex.android.bormdm.app.activities.AppBlockActivity;

import java.util.ArrayList;
import java.util.List;

public class AppBlockService extends Service {
    /**
     * ArrayList allows duplicates, and remove drops only the first match: adding "x" twice then
     * removing it once leaves isBlocked("x") true.
     */
    private static List<String> blockedApps = new ArrayList<>();
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Static so the static schedule and cancel methods can reach it; assigned in onCreate, and
     * replaced each time the service is created.
     */
    private static BlockCheckTask blockCheckTask;

    private AndroidHelper taskInfoProvider;
    private AppBlockController blockPolicy;
    private Context context;

    private ScreenReceiver screenReceiver;

    /**
     * Per-instance flag so that refreshBlocking runs once, on the first package examined after
     * this instance is created.
     */
    private boolean initialized = false;

    public AppBlockService() {
    }
    
    private void registerScreenReceiver() {
        screenReceiver = new ScreenReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding always fails, so the service can only be used by starting it.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * A null list only logs a warning, while an empty list does nothing and leaves refreshBlocking
     * pending. Each listed package that is blocked launches its own block screen.
     */
    public void checkTopTasks(String[] topPackageList) {
        if (topPackageList == null) {
            AppLogger.warn("AppBlockService", "Can't get top task.");
        } else {
            for (String taskPackage : topPackageList) {
                if (!initialized) {
                    blockPolicy.refreshBlocking();
                    initialized = true;
                }

                if (blockedApps.contains(taskPackage)) {
                    launchBlockScreen(taskPackage);
                }
            }
        }
    }

    /**
     * Runs a single check per post and does not schedule itself again, so periodic checks depend
     * on callers posting it repeatedly.
     */
    public class BlockCheckTask implements Runnable {
        @Override
        public void run() {
            String[] topTaskPackageNames = taskInfoProvider.getTopPackageNames();
            checkTopTasks(topTaskPackageNames);

            // Update app block timespan too
            Util.updateAppBlockPeriod(context);
        }
    }

    public void launchBlockScreen(String packageName) {
        Intent intent = new Intent(context, AppBlockActivity.class);
        // NEW_TASK is needed to start an activity from a service context; EXCLUDE_FROM_RECENTS
        // keeps the block screen out of the recent apps list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("application", taskInfoProvider.getAppLabel(packageName));

        startActivity(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Creates the helpers only when they are still null.
        if (taskInfoProvider == null) {
            taskInfoProvider = new AndroidHelper(this);
        }
        if (blockPolicy == null) {
            blockPolicy = new AppBlockController(this);
        }
        blockCheckTask = new BlockCheckTask();
        registerScreenReceiver();
    }

    @Override
    public void onDestroy() {
        if (screenReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is logged here instead of ending the service.
                unregisterReceiver(screenReceiver);
            } catch (IllegalArgumentException e) {
                AppLogger.error("AppBlockService", "IllegalArgumentException: " + e.getMessage());
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        boolean result;

        // isInteractive exists only from API 20; older versions fall back to isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
        {
            result = powerManager.isInteractive();
        } else
        {
            result = powerManager.isScreenOn();
        }

        if (result)
            Util.updateAppBlockPeriod(context);

        // START_STICKY asks the system to recreate the service if it is killed, which runs
        // onCreate and registers a new screen receiver.
        return START_STICKY;
    }

    public static void addBlockedApps(List<String> apps) {
        blockedApps.addAll(apps);
    }

    public static void addBlockedApp(String apk) {
        blockedApps.add(apk);
    }

    public static void clearBlockedApps() {
        blockedApps.clear();
    }

    public static boolean isBlocked(String packageName) {
        return blockedApps.contains(packageName);
    }

    public static boolean hasNoBlockedApps() {
        return blockedApps.isEmpty();
    }

    public static void removeBlockedApp(String packageName) {
        blockedApps.remove(packageName);
    }

    public static void scheduleBlockCheck(long delay) {
        handler.postDelayed(blockCheckTask, delay);
    }

    public static void cancelBlockCheck() {
        handler.removeCallbacks(blockCheckTask);
    }

    private final class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                AppLogger.info("AppBlockService","Screen ON");
                Util.updateAppBlockPeriod(AppBlockService.this.context);
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                AppLogger.info("AppBlockService","Screen OFF");
                Util.stopAppBlocking();
            }
        }
    }
}
