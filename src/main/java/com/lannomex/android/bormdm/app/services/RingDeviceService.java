/*
 * Makes the device ring until it is told to stop or 60 seconds pass. The static startRinging
 * raises the ring volume and turns on the flashlight in the caller's context, then sends the start
 * action. On that action the service vibrates, plays a looping ringtone on a worker thread,
 * schedules its own stop, and goes foreground with a notification. It may also bring up
 * RingDeviceActivity when a kiosk policy is in force. The stop action, whether from stopRinging,
 * the notification button or the timeout, undoes each of these steps, and the static
 * flashLightManager is shared across service instances and both static entry points.
 */
package com.lannomex.android.bormdm.app.services;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.lannomex.android.bormdm.app.BorSecureApp;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.activities.RingDeviceActivity;
import com.deskcenter.mobile.R;

import app.flashlight.FlashLightManager;
import app.policy.AppManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RingDeviceService extends Service {
    private static final String INTENT_START = "start_service";
    private static final String INTENT_STOP = "stop_service";
    /**
     * Used twice: as the delay before the automatic stop, and as the total length of the countdown
     * that retries launching the ring activity.
     */
    private static final int MAX_RING_TIME_MILLIS = 60 * 1000;
    private static final String TAG = "RingDeviceService";
    /**
     * With the 60-second countdown, a tick every 2 seconds gives roughly 30 retries of
     * isRingActivityNeeded before the timer finishes.
     */
    private static final int TIMER_INTERVAL = 1000 * 2;
    /**
     * Static so that startRinging and stopRinging, which run without a service instance, reach the
     * same manager the service uses; it is created lazily and stays null if the factory returns
     * null.
     */
    private static FlashLightManager flashLightManager;
    private Ringtone ringtone;
    private CountDownTimer countDownTimer;
    /**
     * Created when the service object is constructed, so stopRunnable is posted to the thread that
     * built the service, normally the main thread.
     */
    private Handler handler = new Handler();

    /**
     * True from the start action until the stop action; once false, the next timer tick cancels
     * the timer through isRingActivityNeeded.
     */
    private boolean serviceRunning = false;
    /**
     * Guards against a second CountDownTimer being started while one is already counting down.
     */
    private boolean timerActive = false;

    /**
     * Acts only when the app's current activity is RingDeviceActivity; the type check and the
     * close both run on that activity's UI thread.
     */
    private void closeRingActivity() {
        final Activity ringDeviceActivity = ((BorSecureApp) getApplicationContext()).getCurrentActivity();
        if (ringDeviceActivity != null) {
            ringDeviceActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ringDeviceActivity instanceof RingDeviceActivity) {
                        closeActivity(ringDeviceActivity);
                    }
                }
            });
        }
    }

    /**
     * Returns true only when it has just launched the ring activity. It returns false when no
     * kiosk data is stored, the device fits none of the three setups, kiosk mode is inactive, or
     * parsing fails. When the device is locked out or in lost mode, it starts the retry timer
     * instead of launching.
     */
    private boolean isRingActivityNeeded() {
        if (!serviceRunning) {
            cancelTimer();
            return false;
        }
        try {
            PrefManager prefManager = new PrefManager(this);
            String policyStr = prefManager.getLastKioskModeData();
            if (policyStr != null && !policyStr.isEmpty()) {
                final JSONObject policy = new JSONObject(policyStr);
                boolean isDeviceOwner = Util.isDeviceOwner(this);
                boolean isManagedProfile = Util.isManagedProfile(this);
                boolean allowStatusBar = policy.optBoolean("allowStatusBar", true);
                boolean forceDoKioskMode = policy.optBoolean("forceDoKioskMode", false);

                // The three setups: device owner with a managed profile and forceDoKioskMode;
                // device owner without a managed profile, whatever the flags; or managed profile
                // with the status bar disallowed. For example, isDeviceOwner=true and
                // isManagedProfile=false enter this branch even when allowStatusBar is true.
                if ((isDeviceOwner && isManagedProfile && forceDoKioskMode) ||
                        (isDeviceOwner && !isManagedProfile) ||
                        (isManagedProfile && !allowStatusBar)
                        ) {
                    // A lost-mode password of "-1" is read as "no lost mode". Calling equals on
                    // the result assumes getPelleTiaPassword never returns null.
                    if (!prefManager.isLockedOutDevice() && prefManager.getPelleTiaPassword().equals("-1")) {
                        // Kiosk state comes from the sensor manager in the first setup and from
                        // the kiosk manager in the other two.
                        if ((isDeviceOwner && isManagedProfile && forceDoKioskMode
                                ? DeviceManagerFactory.getInstance().createSensorManager(this)
                                : DeviceManagerFactory.getInstance().createKioskManager(this)).isKioskModeActive()) {
                            launchRingActivity();
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        // While locked out, the launch is retried every tick until it succeeds,
                        // the service stops, or 60 seconds pass.
                        if (!timerActive) {
                            startTimer();
                        }
                    }
                }
            }

        } catch (Exception e) {
            // A malformed policy string ends up here and the method returns false, so no activity
            // is shown and no timer is started.
            AppLogger.errorWithCause(TAG, "isRingDeviceActivityNeedsLaunch:", e);
        }
        return false;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null, which leaves action null and falls through to the unknown-action
        // branch.
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        // Runs before either branch so a repeated start or a stop never leaves an earlier
        // countdown running; the start branch may then create a fresh one.
        cancelTimer();
        if (INTENT_START.equals(action)) {
            serviceRunning = true;
            AppLogger.info(TAG, "Starting service...");
            startVibration();
            playRingtone();
            // The automatic stop goes through stopRunnable; the stop branch removes every pending
            // post of it with removeCallbacks.
            handler.postDelayed(stopRunnable, MAX_RING_TIME_MILLIS);
            startForeground(5152, buildNotification());
            isRingActivityNeeded();
            // If the process is killed, the system redelivers this start intent, so ringing
            // resumes.
            return START_REDELIVER_INTENT;
        } else if (INTENT_STOP.equals(action)) {
            serviceRunning = false;
            AppLogger.info(TAG, "Stopping service...");
            // Needed even though stopRinging already disables the flashlight, because the
            // notification button and the timeout reach this branch without going through
            // stopRinging.
            stopController(this);
            stopVibration();
            stopRingtone();
            handler.removeCallbacks(stopRunnable);
            // Removes the notification and then ends the service.
            stopForegroundService();
            closeRingActivity();
            return START_NOT_STICKY;
        }
        // Nothing is started or stopped here, but any retry timer has already been cancelled
        // above.
        AppLogger.error(TAG, "onStartCommand: action not known: " + action);
        return START_NOT_STICKY;
    }

    /**
     * Closing depends on the kiosk setup. Where the app is not in the allowed list, the activity
     * cannot be finished outright, so the task is hidden from recents and handed to
     * ActivityCompat.finishAffinity. Any failure falls back to a plain finish.
     */
    private void closeActivity(@NonNull Activity activity) {
        try {
            PrefManager prefManager = new PrefManager(this);
            String policyStr = prefManager.getLastKioskModeData();
            if (policyStr != null && !policyStr.isEmpty()) {
                final JSONObject policy = new JSONObject(policyStr);
                boolean isDeviceOwner = Util.isDeviceOwner(this);
                boolean isManagedProfile = Util.isManagedProfile(this);
                boolean allowStatusBar = policy.optBoolean("allowStatusBar", true);
                boolean forceDoKioskMode = policy.optBoolean("forceDoKioskMode", false);
                // These are the same first two setups as in isRingActivityNeeded, and in them the
                // activity can finish normally.
                if ((isDeviceOwner && isManagedProfile && forceDoKioskMode) ||
                        (isDeviceOwner && !isManagedProfile)) {
                    finishActivity(activity);
                } else if (isManagedProfile && !allowStatusBar) {
                    boolean isAppAddedToKiosk = isAppAllowedInKiosk(policy);
                    if (isAppAddedToKiosk) {
                        finishActivity(activity);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            excludeFromRecents();
                        }
                        ActivityCompat.finishAffinity(activity);
                    }
                } else {
                    finishActivity(activity);
                }
            } else {
                finishActivity(activity);
            }
        } catch (Exception e) {
            AppLogger.errorWithCause(TAG, "closeActivity:", e);
            finishActivity(activity);
        }
    }

    /**
     * Tapping the notification opens RingDeviceActivity in a fresh task. The action button sends
     * the stop action straight to this service, the same action stopRinging sends. The two pending
     * intents share request code 0 but are of different kinds, one for an activity and one for a
     * service, so they do not replace each other.
     */
    private Notification buildNotification() {
        Intent showDeviceIntent = new Intent(this, RingDeviceActivity.class);
        showDeviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, showDeviceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        Intent stopIntent = new Intent(this, RingDeviceService.class);
        stopIntent.setAction(INTENT_STOP);
        PendingIntent pStopIntent = PendingIntent.getService(this,
                0, stopIntent, PendingIntent.FLAG_MUTABLE);

        return new NotificationHelper(this).createCompatBuilder(NotificationHelper.Channel.STATUS)
                .setContentTitle(getString(R.string.ring_device_service_title))
                .setTicker(getString(R.string.ring_device_service_ticker))
                .setContentText(getString(R.string.ring_device_service_content))
                .setSmallIcon(R.drawable.ic_ring_volume_white_24dp)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .addAction(R.drawable.ic_ring_volume_white_24dp, getString(R.string.ring_device_stop), pStopIntent)
                .build();
    }

    /**
     * On API 21 and up, the task is also removed from recents; older devices only finish the
     * activity.
     */
    private void finishActivity(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.finishAndRemoveTask();
        } else {
            activity.finish();
        }
    }

    /**
     * Looks for an exact match between this app's package name and a string in allowedApps. A
     * missing key, a non-string entry or any other error yields false.
     */
    private boolean isAppAllowedInKiosk(JSONObject policy) {
        try {
            if (policy.has("allowedApps")) {
                final JSONArray allowedApps = policy.getJSONArray("allowedApps");
                for (int i = 0; i < allowedApps.length(); i++) {
                    String allowedApp = allowedApps.getString(i);
                    if (getPackageName().equals(allowedApp)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.errorWithCause(TAG, "isSampleAppAddedInKiosk:", e);
        }
        return false;
    }


    /**
     * If an activity of the app is showing, the check runs on its UI thread and skips the launch
     * when it is already RingDeviceActivity. With no current activity, the launch goes straight
     * through AppManager.
     */
    private void launchRingActivity() {
        final AppManager appManager = DeviceManagerFactory.getInstance().getAppManager(this);
        final Activity ringDeviceActivity = ((BorSecureApp) getApplicationContext()).getCurrentActivity();
        if (ringDeviceActivity != null) {
            ringDeviceActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!(ringDeviceActivity instanceof RingDeviceActivity)) {
                        appManager.launchActivity(getPackageName(), RingDeviceActivity.class.getName());
                    }
                }
            });
        } else {
            appManager.launchActivity(getPackageName(), RingDeviceActivity.class.getName());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void excludeFromRecents() {
        // Only the first task returned by getAppTasks is marked, and nothing happens if the list
        // is empty.
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
            if (tasks != null && tasks.size() > 0) {
                ActivityManager.AppTask appTask = tasks.get(0);
                appTask.setExcludeFromRecents(true);
            }
        }
    }

    /**
     * Sets the ring stream to its own maximum; flags 0 means no volume panel or sound accompanies
     * the change.
     */
    private static void setMaxVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, maxVolume, 0);
    }

    /**
     * Each tick re-runs isRingActivityNeeded and cancels the countdown once the activity has been
     * launched.
     */
    private void startTimer() {
        timerActive = true;
        countDownTimer = new CountDownTimer(MAX_RING_TIME_MILLIS, TIMER_INTERVAL) {
            public void onTick(long millisUntilFinished) {
                // Set again on every tick so that the nested isRingActivityNeeded call sees a
                // running timer and does not start a second one.
                timerActive = true;
                boolean viewLaunched = isRingActivityNeeded();
                if (viewLaunched) {
                    cancelTimer();
                }
            }

            public void onFinish() {
                // Clearing the flag after 60 seconds lets a later check start a new countdown.
                timerActive = false;
            }
        };
        countDownTimer.start();
    }

    /**
     * When the factory returns null, the flashlight is skipped without notice, and creation is
     * tried again on the next call because the field stays null.
     */
    private static void startController(Context context) {
        if (flashLightManager == null) {
            flashLightManager = DeviceManagerFactory.getInstance().createFlashLightManager(context);
            if (flashLightManager == null) {
                return;
            }
        }
        flashLightManager.enable();
    }

    /**
     * Playback runs on a new thread. The Ringtone is kept in a field so stopRingtone can stop it,
     * and later calls reuse it. If it is already playing, it is not restarted. Looping is set only
     * on API 28 and up, so on older devices the sound plays once.
     */
    private void playRingtone() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri ringUri;
                    Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    // If a default ringtone exists, it is used. Otherwise the alarm sound is
                    // used. The chosen URI may still be null, and any resulting error is only
                    // logged.
                    if (notificationUri == null) {
                        ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    } else {
                        ringUri = notificationUri;
                    }
                    if (ringtone == null) {
                        ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringUri);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            ringtone.setLooping(true);
                        }
                    }
                    if (!ringtone.isPlaying()) {
                        ringtone.play();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "run: onRingStartError");
                }
            }
        }).start();
    }

    /**
     * Volume and flashlight are set in the caller's context before the service receives the start
     * action.
     */
    public static void startRinging(Context context) {
        setMaxVolume(context);
        startController(context);
        final Intent intent = new Intent(context, RingDeviceService.class);
        intent.setAction(INTENT_START);
        context.startService(intent);
    }

    private void startVibration() {
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null && v.hasVibrator()) {
            // Start without a delay
            // Vibrate for 1000 milliseconds
            // Sleep for 1000 milliseconds
            long[] pattern = {0, 1000, 1000};
            // Repeat index 0 makes the pattern loop from its start, one second on and one second
            // off, until stopVibration cancels it.
            v.vibrate(pattern, 0);
        } else {
            AppLogger.warn(TAG, "startVibration: has not vibration or service is null");
        }
    }

    /**
     * Stops by sending the stop action to the service rather than calling the stop steps directly,
     * so the timeout follows the same path as the notification button.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            final Intent intent = new Intent(RingDeviceService.this, RingDeviceService.class);
            intent.setAction(INTENT_STOP);
            startService(intent);
        }
    };

    /**
     * Works before any timer exists and always clears the flag.
     */
    private void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        timerActive = false;
    }

    /**
     * Creates the manager if needed just to disable it, so stopping works in a process where
     * startController never ran and the static field is still null.
     */
    private static void stopController(Context context) {
        if (flashLightManager == null) {
            flashLightManager = DeviceManagerFactory.getInstance().createFlashLightManager(context);
            if (flashLightManager == null) {
                return;
            }
        }
        flashLightManager.disable();
    }

    /**
     * The Ringtone object is kept after stopping, so the next playRingtone plays the same instance
     * again.
     */
    private void stopRingtone() {
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
    }

    private void stopForegroundService() {
        stopForeground(true);
        stopSelf();
    }

    /**
     * Disables the flashlight here and again when the service handles the stop action.
     */
    public static void stopRinging(Context context) {
        stopController(context);
        final Intent intent = new Intent(context, RingDeviceService.class);
        intent.setAction(INTENT_STOP);
        context.startService(intent);
    }

    private void stopVibration() {
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null && v.hasVibrator()) {
            v.cancel();
        }
    }
}
