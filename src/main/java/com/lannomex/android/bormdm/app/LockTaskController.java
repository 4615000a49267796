package com.lannomex.android.bormdm.app;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

/**
 * Lock task (screen pinning) for single app mode: as device owner, the agent and the target app of
 * SingleAppService are allowed to pin themselves; stop() takes that back and ends the service.
 * Without device owner rights both calls only log.
 */
public class LockTaskController {

    private static final String TAG = "LockTaskController";

    private final Context context;
    private final DevicePolicyManager dpm;
    private final ComponentName admin;

    public LockTaskController(Context context) {
        this.context = context;
        this.dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.admin = new ComponentName(context, MdmDeviceAdmin.class);
    }

    private boolean canLockTask() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && dpm != null
                && dpm.isDeviceOwnerApp(context.getPackageName());
    }

    public void initialize() {
        if (!canLockTask()) {
            AppLogger.debug(TAG, "initialize: not device owner, lock task not used");
            return;
        }
        String target = SingleAppService.getTargetPackage();
        String[] packages = target == null || target.equals(context.getPackageName())
                ? new String[]{context.getPackageName()}
                : new String[]{context.getPackageName(), target};
        try {
            dpm.setLockTaskPackages(admin, packages);
            AppLogger.info(TAG, "lock task packages set: " + java.util.Arrays.toString(packages));
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "initialize: " + e.getMessage());
        }
    }

    public void stop() {
        if (canLockTask()) {
            try {
                dpm.setLockTaskPackages(admin, new String[0]);
            } catch (SecurityException e) {
                AppLogger.warn(TAG, "stop: " + e.getMessage());
            }
        }
        SingleAppService.cancelCheck();
        if (context instanceof Service) {
            ((Service) context).stopSelf();
        }
    }
}
