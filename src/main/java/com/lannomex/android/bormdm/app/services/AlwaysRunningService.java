package com.lannomex.android.bormdm.app.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.deskcenter.mobile.R;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;

/**
 * Keeps the agent running in the foreground (with its notification) when the policy asks for it,
 * so the system does not stop the process and its alarms. Actions: "start_service", "show_sync"
 * (starts and shows that a sync is running), "stop_showing_sync", "stop_service". While running
 * it re-arms the availability check alarm and, when the kiosk check is on
 * ({@link #setKioskCheck}), brings the single app back to the front every given number of seconds
 * should the user have left it.
 */
public class AlwaysRunningService extends Service {
    private static final String TAG = "AlwaysRunningService";
    private static final String CHANNEL_ID = "com.lannomex.android.bormdm.app.service2";
    private static final int NOTIFICATION_ID = 3002;

    private static volatile boolean running = false;
    private static volatile boolean syncing = false;
    /** Seconds between kiosk checks; 0 or less: off. */
    private static volatile int kioskCheckSeconds = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable kioskCheck = new Runnable() {
        @Override
        public void run() {
            checkKiosk();
            if (running && kioskCheckSeconds > 0) {
                handler.postDelayed(this, kioskCheckSeconds * 1000L);
            }
        }
    };

    public static boolean isRunning() {
        return running;
    }

    public static boolean isSyncing() {
        return syncing;
    }

    /**
     * From Android 15 on a data sync foreground service is stopped after six hours a day, so the
     * service cannot keep the agent running there.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM;
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, AlwaysRunningService.class);
        intent.setAction("start_service");
        Util.startForegroundServiceCompat(context, intent);
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, AlwaysRunningService.class));
    }

    /** Turns the kiosk check on (seconds between checks) or off (null or 0). */
    public static void setKioskCheck(Context context, Integer seconds) {
        kioskCheckSeconds = seconds == null ? 0 : seconds;
        AppLogger.info(TAG, "kiosk check interval: " + kioskCheckSeconds);
        if (running) {
            Intent intent = new Intent(context, AlwaysRunningService.class);
            intent.setAction("kiosk_check");
            context.startService(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification() {
        String text = syncing ? getString(R.string.synchronizing) : getString(R.string.services_service_name);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.services_service_name),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(syncing ? android.R.drawable.stat_notify_sync : android.R.drawable.ic_dialog_info)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? "start_service" : intent.getAction();
        if ("stop_service".equals(action)) {
            // Started as a foreground service, so it must enter the foreground before it stops.
            try {
                startForeground(NOTIFICATION_ID, buildNotification());
            } catch (RuntimeException e) {
                AppLogger.debug(TAG, "Cannot enter the foreground: " + e.getMessage());
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        if ("show_sync".equals(action)) {
            syncing = true;
        } else if ("stop_showing_sync".equals(action)) {
            syncing = false;
        }
        try {
            startForeground(NOTIFICATION_ID, buildNotification());
        } catch (RuntimeException e) {
            // From Android 12 on the foreground may be refused to an app in the background.
            AppLogger.warn(TAG, "Cannot enter the foreground: " + e.getMessage());
            stopSelf();
            return START_NOT_STICKY;
        }
        running = true;
        Util.scheduleAvailabilityChecker(this);
        handler.removeCallbacks(kioskCheck);
        if (kioskCheckSeconds > 0) {
            handler.postDelayed(kioskCheck, kioskCheckSeconds * 1000L);
        }
        return START_STICKY;
    }

    /** Brings the single app to the front when it is set and the device is not in lock task mode. */
    private void checkKiosk() {
        String singleApp = new PrefManager(this).getSingleApp();
        if (singleApp == null || singleApp.isEmpty()) {
            return;
        }
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) {
            return;
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(singleApp);
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(launch);
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        syncing = false;
        handler.removeCallbacks(kioskCheck);
        super.onDestroy();
    }
}
