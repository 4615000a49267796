package com.lannomex.android.bormdm.app.livetracking;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.deskcenter.mobile.R;

import java.util.ArrayList;

import permission.PermissionChecker;

import app.livetracking.LiveTrackingClient;

/**
 * Foreground service that buffers GPS fixes and uploads them every periodMs until a stop action
 * arrives or the timeout alarm fires.
 */
public class LiveTrackingService extends Service
{
    private LiveTrackingParams params;
    private LiveTrackingClient locationUploader;
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private int periodMs = 10000;
    private ArrayList<Location> pendingLocations = new ArrayList<>();
    private Handler handler = new Handler();
    /**
     * Reposts itself after every flush, so the cycle repeats until cancelPeriodicFlush removes it.
     */
    private Runnable periodicRunnable = new Runnable()
    {
        public void run()
        {
            LiveTrackingService.this.flushLocations();
            LiveTrackingService.this.handler.postDelayed(LiveTrackingService.this.periodicRunnable, LiveTrackingService.this.periodMs);
        }
    };

    private LocationListener locationListener = new LocationListener()
    {
        public void onLocationChanged(Location location)
        {
            LiveTrackingService.this.addLocation(location);
        }

        public void onProviderDisabled(String provider) {}

        public void onProviderEnabled(String provider) {}

        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Keeps at most 20 pending fixes. When a 21st arrives the oldest is dropped, so a stalled
     * flush loses the earliest points first.
     */
    private synchronized void addLocation(Location location)
    {
        this.pendingLocations.add(location);
        if (this.pendingLocations.size() > 20)
        {
            AppLogger.warn("LiveTrackingService", "Dropping first location");
            this.pendingLocations.remove(0);
        }
    }

    private void cancelTimeoutAlarm()
    {
        if (this.alarmManager != null) {
            this.alarmManager.cancel(this.alarmIntent);
        }
    }

    private Notification buildNotification()
    {
        return new NotificationHelper(this).createCompatBuilder(NotificationHelper.Channel.STATUS).setContentTitle(getString(R.string.live_tracking_title)).setTicker(getString(R.string.live_tracking_ticker)).setContentText(getString(R.string.live_tracking_content)).setSmallIcon(R.drawable.ic_location_on_white_24dp).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)).setOngoing(true).build();
    }

    private void flushLocations()
    {
        // This check runs without the lock and is only a shortcut. The copy and the clear below
        // happen together under the lock, so no fix added between them is lost.
        if (this.pendingLocations.isEmpty()) {
            return;
        }
        ArrayList locations;
        synchronized (this)
        {
            locations = (ArrayList)this.pendingLocations.clone();
            this.pendingLocations.clear();
        }
        sendLocations(locations);
    }

    private void sendLocations(final ArrayList<Location> locations)
    {
        AppLogger.debug("LiveTrackingService", "send locations (" + locations.size() + "): " + locations);
        // Uploads on a new thread so network work stays off the main thread where the handler
        // runs. Each flush starts its own thread.
        new Thread(new Runnable()
        {
            public void run()
            {
                LiveTrackingService.this.locationUploader.sendLocations(locations);
            }
        }).start();
    }

    private void scheduleTimeoutAlarm(int timeoutMinutes)
    {
        this.alarmManager = ((AlarmManager)getSystemService("alarm"));
        Intent intent = new Intent(this, LiveTrackingTimeoutReceiver.class);
        intent.setAction("com.lannomex.android.bormdm.app.LIVE_TRACKING_TIMEOUT");
        // Request code 0 with the same intent always refers to one PendingIntent, so cancel in
        // cancelTimeoutAlarm removes the alarm set here.
        this.alarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE);
        // ELAPSED_REALTIME is the clock since boot that does not wake the device. For example, a
        // timeout of 5 gives 5*60*1000 = 300000 ms from now.
        this.alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + timeoutMinutes * 60L * 1000, this.alarmIntent);
    }

    private void startLocationUpdates()
    {
        LocationManager locationManager = (LocationManager)getSystemService("location");
        // Returns silently when neither location permission is granted, so the service still runs
        // but collects no fixes.
        if ((PermissionChecker.check(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) && (PermissionChecker.check(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        // Asks for every GPS fix with no minimum time or distance; the 20-entry buffer caps memory
        // use.
        locationManager.requestLocationUpdates("gps", 0L, 0.0F, this.locationListener);
    }

    private void stopLocationUpdates()
    {
        LocationManager locationManager = (LocationManager)getSystemService("location");
        if ((PermissionChecker.check(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) && (PermissionChecker.check(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        locationManager.removeUpdates(this.locationListener);
    }

    private void stopTrackingService()
    {
        stopForeground(true);
        stopSelf();
    }

    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void onDestroy()
    {
        // Also runs on destruction without a stop action, so a timeout alarm left behind cannot
        // restart the service later.
        cancelTimeoutAlarm();
        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Assumes a non-null intent with an action. A null intent or a null action throws here.
        if (intent.getAction().equals("com.lannomex.android.bormdm.app.START_LIVE_TRACKING"))
        {
            AppLogger.info("LiveTrackingService", "Starting live tracking");
            this.params = ((LiveTrackingParams)intent.getParcelableExtra("com.lannomex.android.bormdm.app.live_tracking_service_params"));
            // Only START falls back to the default params; UPDATE below has no such fallback.
            if (this.params == null) {
                this.params = new LiveTrackingParams();
            }
            int timeout = this.params.getTimeout();
            // The new period takes effect at the next repost of periodicRunnable.
            this.periodMs = this.params.getPeriod();
            AppLogger.debug("LiveTrackingService", "timeout=" + timeout + " min, period=" + this.periodMs + " ms");
            this.locationUploader = new LiveTrackingClient(getApplicationContext());
            startLocationUpdates();
            startForeground(400, buildNotification());
            scheduleTimeoutAlarm(timeout);
            schedulePeriodicFlush();
        }
        else if (intent.getAction().equals("com.lannomex.android.bormdm.app.UPDATE_LIVE_TRACKING"))
        {
            AppLogger.info("LiveTrackingService", "Updating live tracking parameters");
            this.params = ((LiveTrackingParams)intent.getParcelableExtra("com.lannomex.android.bormdm.app.live_tracking_service_params"));
            int timeout = this.params.getTimeout();
            AppLogger.debug("LiveTrackingService", "timeout=" + timeout);
            // Replaces the pending alarm, so the timeout counts again from now, not from the
            // start.
            cancelTimeoutAlarm();
            scheduleTimeoutAlarm(timeout);
        }
        else if (intent.getAction().equals("com.lannomex.android.bormdm.app.LIVE_TRACKING_TIMEOUT"))
        {
            stopLocationUpdates();
            cancelPeriodicFlush();
            stopTrackingService();
        }
        else if (intent.getAction().equals("com.lannomex.android.bormdm.app.STOP_LIVE_TRACKING"))
        {
            AppLogger.info("LiveTrackingService", "Stopping live tracking");
            stopLocationUpdates();
            cancelPeriodicFlush();
            stopTrackingService();
        }
        // Return value 2 is START_NOT_STICKY, so the system does not recreate the service after
        // killing it.
        return 2;
    }

    private void schedulePeriodicFlush()
    {
        this.handler.postDelayed(this.periodicRunnable, this.periodMs);
    }

    private void cancelPeriodicFlush()
    {
        this.handler.removeCallbacks(this.periodicRunnable);
    }
}
