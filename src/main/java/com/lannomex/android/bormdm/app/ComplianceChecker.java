package com.lannomex.android.bormdm.app;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.deskcenter.mobile.R;

/**
 * Base of the services that an alarm receiver starts for background work (availability check,
 * log send). The receiver takes a shared wake lock first ({@link #check} or
 * {@link #checkCompliance}); the service does its work on its own worker thread in
 * {@link #onHandleWork} and releases the lock afterwards, so the device stays awake between the
 * alarm and the end of the work. From Android 8.0 on the service runs in the foreground while it
 * works, since a background app may be refused a plain service start.
 */
public abstract class ComplianceChecker extends IntentService {
    private static final String LOCK_NAME = "bormdm:ComplianceChecker";
    private static final String CHANNEL_ID = "com.lannomex.android.bormdm.app.service2";
    private static final int NOTIFICATION_ID = 3001;
    /** The lock is released at the latest after 10 minutes, should the work never end. */
    private static final long LOCK_TIMEOUT = 10 * 60 * 1000L;
    private static PowerManager.WakeLock lockStatic;
    /** Locks taken by receivers for service starts not yet seen by onStartCommand. */
    private static int pendingStarts = 0;

    public ComplianceChecker(String name) {
        super(name);
        setIntentRedelivery(true);
    }

    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            lockStatic = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
            lockStatic.setReferenceCounted(true);
        }
        return lockStatic;
    }

    /** Takes the wake lock before a wakeful service is started. */
    public static synchronized void check(Context context) {
        getLock(context).acquire(LOCK_TIMEOUT);
        pendingStarts++;
    }

    public static void checkCompliance(Context context) {
        check(context);
    }

    private static synchronized void release() {
        if (lockStatic != null && lockStatic.isHeld()) {
            lockStatic.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each handled intent releases the lock once; a start that no receiver prepared (a direct
        // start or a redelivered intent) takes its own hold.
        synchronized (ComplianceChecker.class) {
            if (pendingStarts > 0 && (flags & START_FLAG_REDELIVERY) == 0) {
                pendingStarts--;
            } else {
                getLock(this).acquire(LOCK_TIMEOUT);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                startForeground(NOTIFICATION_ID, buildNotification());
            } catch (RuntimeException e) {
                // From Android 12 on a background app may be refused the foreground; a plain start
                // that got through still runs its work in the background.
                AppLogger.warn("ComplianceChecker", "Cannot enter the foreground: " + e.getMessage());
            }
        }
        super.onStartCommand(intent, flags, startId);
        return START_REDELIVER_INTENT;
    }

    private Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.services_service_name),
                NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.synchronizing))
                .build();
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            onHandleWork(intent);
        } finally {
            release();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            }
        }
    }

    /** The service's work; runs on the service's worker thread with the wake lock held. */
    protected abstract void onHandleWork(Intent intent);
}
