package app.devicepolicy;

import android.content.Context;

/**
 * Tells which purpose holds the kiosk lock ("device_lock", "force_login", "policy_"), or null.
 */
public class LockTypeProvider {
    private final LockManager lockManager;

    public LockTypeProvider(Context context) {
        this.lockManager = new LockManager(context);
    }

    public String getLockType() {
        return lockManager.getLockOwner();
    }
}
