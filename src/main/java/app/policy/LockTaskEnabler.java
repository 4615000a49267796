/*
 * Adds lock task control to the app-hiding behaviour, pinning the device to this app's own package
 * through the keyguard manager from DeviceManagerFactory and recording the state in settings.
 * isActive says lock task should be applied only for a device owner that has finished
 * post-provisioning but not the initial login, and only while the device is not already locked.
 */
package app.policy;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.policy2.PolicyManager;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

public class LockTaskEnabler extends AppHidingEnabler {
    @Override
    public boolean isActive() {
        PrefManager settings = new PrefManager(context);
        return Util.isDeviceOwner(context) && !isLockTaskActive() &&
                !settings.isInitialLoginCompleted() && settings.isPostProvisionCompleted();
    }

    /**
     * Only LOCK_TASK_MODE_LOCKED counts; screen pinning reads as inactive.
     */
    @Override
    public boolean isLockTaskActive() {
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getLockTaskModeState() ==
                ActivityManager.LOCK_TASK_MODE_LOCKED;
    }

    @Override
    public void enableLockTask() {
        try {
            DeviceManagerFactory.getInstance().createKeyguardManager(context).setLockTaskPackage(context.getPackageName(), false, false);
            // Written only after the keyguard call succeeds; on NotSupportedException the stored
            // flag keeps its old value.
            new PrefManager(context).setLockedToSelf(true);
        } catch (NotSupportedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void disableLockTask() {
        try {
            DeviceManagerFactory.getInstance().createKeyguardManager(context).setLockTaskPackage(null, false, false);
            new PrefManager(context).setLockedToSelf(false);
            // Reapply the policies after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main looper about 2000 ms after the lock is cleared; nothing
                    // cancels it.
                    new PolicyManager(context).applyPolicies(false);
                }
            }, 2000);
        } catch (NotSupportedException e) {
            e.printStackTrace();
        }
    }

    public LockTaskEnabler(Context context) {
        super(context);
    }
}
