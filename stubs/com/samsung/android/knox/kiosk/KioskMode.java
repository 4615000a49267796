// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.kiosk.KioskMode (a device SDK,
// not served): keeps the kiosk state set through it and, like Knox, answers enable/disable with
// the ENABLE/DISABLE_KIOSK_MODE_RESULT broadcast.
package com.samsung.android.knox.kiosk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class KioskMode {
    public static final String ACTION_ENABLE_KIOSK_MODE_RESULT = "com.samsung.android.knox.intent.action.ENABLE_KIOSK_MODE_RESULT";
    public static final String ACTION_DISABLE_KIOSK_MODE_RESULT = "com.samsung.android.knox.intent.action.DISABLE_KIOSK_MODE_RESULT";
    public static final String EXTRA_KIOSK_RESULT = "com.samsung.android.knox.intent.extra.KIOSK_RESULT";
    public static final int ERROR_NONE = 0;

    private static KioskMode instance;

    private final Context context;
    private boolean enabled;
    private String homePackage;
    private boolean taskManagerAllowed = true;
    private boolean systemBarHidden;
    private boolean statusBarHidden;
    private boolean navigationBarHidden;
    private boolean multiWindowAllowed = true;
    private boolean airCommandAllowed = true;
    private boolean airViewAllowed = true;
    private final List<Integer> blockedKeys = new ArrayList<>();

    private KioskMode(Context context) {
        this.context = context;
    }

    public static synchronized KioskMode getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new KioskMode(app != null ? app : context);
        }
        return instance;
    }

    /** Kiosk with the default (Knox) home. */
    public void enableKioskMode() {
        enableKioskMode(null);
    }

    public void enableKioskMode(String kioskPackage) {
        enabled = true;
        homePackage = kioskPackage != null ? kioskPackage : context.getPackageName();
        context.sendBroadcast(new Intent(ACTION_ENABLE_KIOSK_MODE_RESULT).putExtra(EXTRA_KIOSK_RESULT, ERROR_NONE));
    }

    public void disableKioskMode() {
        enabled = false;
        homePackage = null;
        context.sendBroadcast(new Intent(ACTION_DISABLE_KIOSK_MODE_RESULT).putExtra(EXTRA_KIOSK_RESULT, ERROR_NONE));
    }

    public boolean isKioskModeEnabled() {
        return enabled;
    }

    public String getKioskHomePackage() {
        return homePackage;
    }

    public boolean allowTaskManager(boolean allow) {
        taskManagerAllowed = allow;
        return true;
    }

    public boolean isTaskManagerAllowed() {
        return taskManagerAllowed;
    }

    public boolean hideSystemBar(boolean hide) {
        systemBarHidden = hide;
        return true;
    }

    public boolean isSystemBarHidden() {
        return systemBarHidden;
    }

    public boolean hideStatusBar(boolean hide) {
        statusBarHidden = hide;
        return true;
    }

    public boolean isStatusBarHidden() {
        return statusBarHidden;
    }

    public boolean hideNavigationBar(boolean hide) {
        navigationBarHidden = hide;
        return true;
    }

    public boolean isNavigationBarHidden() {
        return navigationBarHidden;
    }

    public boolean allowMultiWindowMode(boolean allow) {
        multiWindowAllowed = allow;
        return true;
    }

    public boolean isMultiWindowModeAllowed() {
        return multiWindowAllowed;
    }

    public boolean allowAirCommandMode(boolean allow) {
        airCommandAllowed = allow;
        return true;
    }

    public boolean allowAirViewMode(boolean allow) {
        airViewAllowed = allow;
        return true;
    }

    /** Allows or blocks the given hardware keys; returns the keys whose state changed. */
    public List<Integer> allowHardwareKeys(List<Integer> keys, boolean allow) {
        List<Integer> changed = new ArrayList<>();
        if (keys == null) {
            return changed;
        }
        for (Integer key : keys) {
            boolean blocked = blockedKeys.contains(key);
            if (allow && blocked) {
                blockedKeys.remove(key);
                changed.add(key);
            } else if (!allow && !blocked) {
                blockedKeys.add(key);
                changed.add(key);
            }
        }
        return changed;
    }

    public List<Integer> getAllBlockedHardwareKeys() {
        return new ArrayList<>(blockedKeys);
    }
}
