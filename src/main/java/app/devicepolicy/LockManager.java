package app.devicepolicy;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The kiosk-mode lock: one purpose ("device_lock", "force_login", "policy_") holds it at a time,
 * optionally with an id (a policy id). Kept in shared preferences so every manager sees it.
 */
public class LockManager {
    public static final int ACQUIRED = 0;
    public static final int ALREADY_HELD = 1;
    public static final int HELD_BY_OTHER = 2;

    private static final String PREFS = "kiosk_mode_lock";
    private static final String KEY_OWNER = "owner";
    private static final String KEY_ID = "id";

    private final SharedPreferences prefs;

    public LockManager(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 0: acquired now, 1: this purpose already held it (id updated), 2: another purpose holds it. */
    public synchronized int acquireLock(String purpose, String id) {
        String owner = getLockOwner();
        if (owner != null && !owner.equals(purpose)) {
            return HELD_BY_OTHER;
        }
        prefs.edit().putString(KEY_OWNER, purpose).putString(KEY_ID, id).apply();
        return owner == null ? ACQUIRED : ALREADY_HELD;
    }

    /** Releases the lock if the purpose holds it (and, when an id is given, with that id). */
    public synchronized boolean releaseLock(String purpose, String id) {
        if (!isLockedBy(purpose)) {
            return false;
        }
        if (id != null && !id.equals(prefs.getString(KEY_ID, null))) {
            return false;
        }
        prefs.edit().remove(KEY_OWNER).remove(KEY_ID).apply();
        return true;
    }

    public String getLockOwner() {
        return prefs.getString(KEY_OWNER, null);
    }

    public boolean isLockedBy(String purpose) {
        return purpose != null && purpose.equals(getLockOwner());
    }

    public boolean holdsLock(String purpose, String id) {
        if (!isLockedBy(purpose)) {
            return false;
        }
        String heldId = prefs.getString(KEY_ID, null);
        return id == null ? heldId == null : id.equals(heldId);
    }

    public boolean isLockedForLogin() {
        return isLockedBy("force_login");
    }
}
