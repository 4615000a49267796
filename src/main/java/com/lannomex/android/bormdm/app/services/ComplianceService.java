package com.lannomex.android.bormdm.app.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.IBinder;

import com.deskcenter.mobile.R;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hides (action "start_hide_all_apps", with the "whitelist" of apps that stay) or brings back
 * (action "start_restore_hidden_apps") the apps of a non-compliant device one by one, in the
 * foreground, where package suspension is not available. isActive is true while it works, so the
 * compliance check does not start a second pass.
 */
public class ComplianceService extends Service {

    private static final String TAG = "ComplianceService";
    private static final String CHANNEL_ID = "compliance";
    private static final int NOTIFICATION_ID = 117;

    private static volatile boolean active = false;

    public static boolean isActive() {
        return active;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification());
        final String action = intent == null ? null : intent.getAction();
        final ArrayList<String> whitelist = intent == null ? null : intent.getStringArrayListExtra("whitelist");
        active = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if ("start_hide_all_apps".equals(action)) {
                        hideApps(whitelist == null ? new ArrayList<String>() : whitelist);
                    } else if ("start_restore_hidden_apps".equals(action)) {
                        restoreApps();
                    }
                } catch (Exception e) {
                    AppLogger.exception(TAG, "compliance pass failed: ", e);
                } finally {
                    active = false;
                    stopForeground(true);
                    stopSelf();
                }
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void hideApps(List<String> whitelist) {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(this, MdmDeviceAdmin.class);
        PrefManager settings = new PrefManager(this);
        Set<String> hidden = new HashSet<>(settings.getHiddenApps());
        for (ApplicationInfo app : getPackageManager().getInstalledApplications(0)) {
            String packageName = app.packageName;
            if (whitelist.contains(packageName) || hidden.contains(packageName)
                    || !Util.isAppBlockable(this, packageName)) {
                continue;
            }
            if (dpm.setApplicationHidden(admin, packageName, true)) {
                hidden.add(packageName);
                // Saved after each app, so an interrupted pass can still be undone.
                settings.setHiddenApps(hidden);
            }
        }
        AppLogger.info(TAG, "hidden apps: " + hidden.size());
    }

    private void restoreApps() {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(this, MdmDeviceAdmin.class);
        PrefManager settings = new PrefManager(this);
        Set<String> hidden = new HashSet<>(settings.getHiddenApps());
        for (String packageName : new ArrayList<>(hidden)) {
            dpm.setApplicationHidden(admin, packageName, false);
            hidden.remove(packageName);
            settings.setHiddenApps(hidden);
        }
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.management_short_info_compliance), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(getString(R.string.management_short_info_compliance))
                .setContentText(getString(R.string.management_info_long_compliance))
                .build();
    }
}
