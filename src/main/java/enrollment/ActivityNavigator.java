/*
 * Decides whether the app should show its locked-out screen, and starts the dashboard, locked-out
 * and enrollment screens. The constructors build the device-admin, Knox and permission helpers
 * once from the context. shouldLockDevice and lockIfNeeded read the shared PrefManager, and
 * lockIfNeeded calls openLockedOutDevice when its check passes. Each open method launches its
 * screen from the stored context.
 */
package enrollment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.DeviceAdminManager;
import com.lannomex.android.bormdm.app.KnoxManager;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.activities.DashboardActivity;
import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;
import com.lannomex.android.bormdm.app.activities.LockedOutDeviceActivity;

import app.devicepolicy.LockTypeProvider;
import app.permission.PermissionHelper;

public class ActivityNavigator {
    private final Context context;
    private  DeviceAdminManager adminChecker;
    private  KnoxManager securityPolicy;
    private  PermissionHelper keyguardChecker;
    private PrefManager prefManager;

    public ActivityNavigator(Context context,PrefManager prefManager) {
        this.context = context;
        this.prefManager=prefManager;
		adminChecker = new DeviceAdminManager(context.getApplicationContext());
		securityPolicy = new KnoxManager(context);
		keyguardChecker = new PermissionHelper(context);
    }

    /**
     * For callers holding the settings as a PreferenceStore (BorSecureApp, TabbedActivity).
     */
    public ActivityNavigator(Context context, PreferenceStore preferenceStore) {
        // Reuses the store when it already is a PrefManager and otherwise builds a fresh one from
        // the context, so both constructors set the same fields.
        this(context, preferenceStore instanceof PrefManager ? (PrefManager) preferenceStore : new PrefManager(context));
    }


    
    public boolean shouldLockDevice() {

    	if (!prefManager.isLoggedIn())
    		return false;
    	
    	if (prefManager.getAgreementToBeSigned() != null)
    		return false;

		// Because && binds tighter than ||, this reads as (work profile that is not company-owned)
		// or Knox unsupported or Knox enabled. A company-owned work profile on a device where Knox
		// is supported but not enabled falls through to false.
		if (Util.isWorkProfile(context) && !Util.isCompanyOwnedWorkProfile(context)
				|| !securityPolicy.isKnoxSupported() || securityPolicy.isKnoxEnabled()) {
			if (!adminChecker.isAdminActive()){
				return false;
			} else {
				// With admin active, this locks unless the parent is device owner and no Google
				// Play account was added. For example, parent owner true and account added false
				// gives !true || false = false.
				return !prefManager.isParentDeviceOwner() || prefManager.isGooglePlayAccountAdded();
			}
		}

		return false;
    }

    public void lockIfNeeded(Activity activity){
    	// These two screens are skipped so the check never reopens the locked-out screen over
    	// itself or interrupts enrollment.
    	if ((activity instanceof EnrollmentActivity) || (activity instanceof LockedOutDeviceActivity))
    		return;

		if (("device_lock".equals(new LockTypeProvider(context).getLockType()) || prefManager.isLockedOutDevice()) && keyguardChecker.lacksUsageStatsAccess(context))
			openLockedOutDevice();
    }

    public void openDashboard() {
		Intent intent = new Intent(context,DashboardActivity.class);
		// NEW_TASK lets a context that is not an Activity start the screen, and CLEAR_TOP removes
		// activities stacked above an existing instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
    }

    public void openLockedOutDevice() {
		Intent intent = new Intent(context,LockedOutDeviceActivity.class);
		intent.putExtra("hasPassword", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
    }

    public void openEnrollment() {
		Intent intent = new Intent(context,EnrollmentActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);        
    }

	public boolean isEnabled() {
		return true;
	}

    public boolean isEmpty(String str) {
        return str.length() == 0;
    }
    
    public boolean hasServerUrl() {
    	// Checks the stored registration id, not a URL, so an empty id gives false.
    	return !prefManager.getRegistrationId().equals("");
    }
}
