// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.custom.SystemManager (a device
// SDK, not served): power off goes to Android's PowerManager, as the Knox service does.
package com.samsung.android.knox.custom;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

public class SystemManager {
    /** Powers the device off; returns false when Android refuses. */
    public boolean powerOff() {
        Context context = currentApplication();
        if (context == null) {
            return false;
        }
        try {
            ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot("shutdown");
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    // Knox's SystemManager is reached without a Context; the running Application stands in.
    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return app instanceof Application ? (Application) app : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
