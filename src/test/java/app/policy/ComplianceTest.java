package app.policy;

import static app.policy2.PolicyManagerTest.deviceOwner;
import static app.policy2.PolicyManagerTest.installApp;
import static app.policy2.PolicyManagerTest.policy;
import static org.junit.Assert.*;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.activities.ComplianceCheckActivity;
import com.lannomex.android.bormdm.app.policy.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.policy2.PolicyManager;

@RunWith(RobolectricTestRunner.class)
public class ComplianceTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Job 7: a non-compliant state shows the compliance screen and hides all apps but the whitelisted. */
    @Test
    public void nonCompliantShowsScreenAndHidesApps() throws Exception {
        deviceOwner(ctx);
        PrefManager prefs = new PrefManager(ctx);
        prefs.setLockedOutDevice(false);
        installApp(ctx, "com.some.app");
        installApp(ctx, "com.keep.app");
        DevicePolicyManager dpm = ctx.getSystemService(DevicePolicyManager.class);
        ComponentName admin = MdmDeviceAdmin.getComponentName(ctx);
        PolicyManager pm = new PolicyManager(ctx);
        pm.clearPolicies();

        prefs.putComplianceValue("password_sufficient", false);
        pm.addPolicy(new Policy(policy("c1", "[{\"feature\":\"compliance_whitelist\",\"arrayValue\":[\"com.keep.app\"]}]"), "profile", 1));
        ShadowLooper.idleMainLooper();

        assertTrue(dpm.isPackageSuspended(admin, "com.some.app"));
        assertFalse(dpm.isPackageSuspended(admin, "com.keep.app"));
        Intent shown = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(shown);
        assertEquals(ComplianceCheckActivity.class.getName(), shown.getComponent().getClassName());
        org.robolectric.Robolectric.buildActivity(ComplianceCheckActivity.class, shown).setup();

        prefs.putComplianceValue("password_sufficient", true);
        pm.applyPolicies(false);
        assertFalse(dpm.isPackageSuspended(admin, "com.some.app"));
    }
}
