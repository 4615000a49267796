/*
 * Suspends or resumes personal apps on a company-owned work profile, acting only on Android R and
 * later and only when the current state differs from the one requested.
 */
package app.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;

public class PersonalAppsEnabler extends AppHidingEnabler {

    private final PrefManager settings;
    /**
     * Kept here because the parent's admin component field is private.
     */
    private final ComponentName adminComponentRef;

    public PersonalAppsEnabler(Context context) {
        super(context);
        adminComponentRef = new ComponentName(context, MdmDeviceAdmin.class);
        settings = new PrefManager(context);
    }

    @Override
    public void setPersonalAppsSuspended(boolean isSuspended) {
        DevicePolicyManager dpm = Util.getDevicePolicyManagerInstance(context, Util.InstanceType.CHILD);
        if (Util.isCompanyOwnedWorkProfile(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int suspendedReasons = dpm.getPersonalAppsSuspendedReasons(adminComponentRef);
            // Any non-zero reason mask counts as suspended, whatever its cause. Example:
            // requesting true while reasons are non-zero makes no call.
            boolean isSuspensionActive = suspendedReasons != 0;
            if (isSuspensionActive != isSuspended) {
                dpm.setPersonalAppsSuspended(adminComponentRef, isSuspended);
            }
        }
    }
}
