/*
 * Default app-enabler behaviour that subclasses override: every query reports false and every
 * action does nothing, except setEnabledSystemApps and suspendApplications, which throw. Callers
 * can therefore hold this type without knowing which device capabilities exist.
 */
package app.policy;

import android.content.Context;

import com.lannomex.android.bormdm.app.management.NotSupportedException;

import java.util.List;
import java.util.Set;

public class AppEnablerBase {
    /**
     * Package-visible so subclasses can read it; set once by the constructor.
     */
    Context context;

    public boolean isActive() {
        return false;
    }

    public boolean isLockTaskActive() {
        return false;
    }

    public void enableLockTask() {
    }

    public void disableLockTask() {
    }

    public void hideApps(List<String> whitelist) {
    }

    public void restoreHiddenApps() {
    }

    public void hideIfNotCompliant(String packageName) {
    }

    public boolean isAppHidden(String packageName) {
        return false;
    }

    public void setAppHidden(String packageName, boolean hidden) {
    }

    /**
     * Both methods below throw on every call, so callers must catch NotSupportedException or
     * SecurityException unless a subclass overrides them.
     */
    public boolean setEnabledSystemApps(List<String> enabledApps) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void suspendApplications(Set<String> packageNames, Boolean isSuspended) throws SecurityException {
        throw new SecurityException();
    }

    public void setPersonalAppsSuspended(boolean isSuspended) {
    }

    public AppEnablerBase(Context context) {
        this.context = context;
    }
}
