/*
 * Builds the intent that starts device or managed-profile provisioning with this app's admin
 * component. buildProvisioningIntent names the admin by component or by package depending on API
 * level, then applyMigrationAccount and addManagedProfileExtras both write into one
 * PersistableBundle. That bundle is attached only when either added something. Affiliation extras
 * apply only when this app is already device owner, the action is managed-profile provisioning and
 * the device runs Oreo or later. They carry a shared affiliation id plus parent-owner details read
 * from PrefManager. enableProfile is separate and marks the profile enabled afterwards.
 */
package com.lannomex.android.bormdm.app;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.widget.Toast;

import com.deskcenter.mobile.R;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Set;

public class ProvisioningIntentBuilder {

    private Context context;

    private PrefManager parentOwnerInfo;

    public ProvisioningIntentBuilder(Context context) {
        this.context = context;
        parentOwnerInfo = new PrefManager(context);
    }

    private void addManagedProfileExtras(Intent out, PersistableBundle extras) {
        // Both checks are needed: only an existing device owner provisioning a managed profile has
        // affiliation ids and parent details to pass on.
        if (Util.isDeviceOwner(context) && DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE.equals(out.getAction())) {
            if (ApiLevel.Oreo.isAtLeast()) {
                addAffiliationExtras(out, extras);
            }
        }
    }

    private void applyMigrationAccount(Intent out, PersistableBundle extras, Activity activity) {
        Intent i = activity.getIntent();
        // A non-migration launch intent leaves both the intent and the bundle untouched.
        if (!SetupWizardHelper.isMigrationIntent(i)) return;

        Account a = SetupWizardHelper.getMigrationAccount(i);
        if (a != null) {
            // The account-to-migrate extra needs API 22; older versions only show a toast, and no
            // account is passed.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                out.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ACCOUNT_TO_MIGRATE, a);
            } else {
                Toast.makeText(activity, R.string.migration_not_supported, Toast.LENGTH_SHORT).show();
            }
        }
        // Runs for every migration intent, even when no account was found.
        SetupWizardHelper.consumeMigrationData(i, extras);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void addAffiliationExtras(Intent out, PersistableBundle extras) {
        ComponentName admin = MdmDeviceAdmin.getComponentName(context);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        Set<String> ids = dpm.getAffiliationIds(admin);
        String enrollmentToken;

        // With no id set, a random number from 0 to 999999 becomes the only affiliation id; a draw
        // of 42 stores "42", and later calls reuse it through the else branch.
        if (ids.size() == 0) {
            SecureRandom random = new SecureRandom();
            enrollmentToken = Integer.toString(random.nextInt(1000000));
            dpm.setAffiliationIds(admin, Collections.singleton(enrollmentToken));
        } else {
            enrollmentToken = ids.iterator().next();
        }

        // All values are stored as strings, with the owner flag as "true" or "false".
        extras.putString("is_mdm_device_owner", String.valueOf(Util.isDeviceOwner(context)));
        extras.putString("parent_device_owner_token", parentOwnerInfo.getJwtToken());
        extras.putString("parent_device_owner_imei", parentOwnerInfo.getImei());
        extras.putString("parent_device_owner_username", parentOwnerInfo.getUserName());
        extras.putString("parent_device_owner_url", parentOwnerInfo.getServerUrl());
        extras.putString("parent_device_owner_local_pns_url", parentOwnerInfo.getLocalPnsUrl());
        extras.putString("affiliation_id", enrollmentToken);
    }

    public void enableProfile() {
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName mAdminComponentName = MdmDeviceAdmin.getComponentName(context);

        // setProfileEnabled needs Lollipop; on older versions the method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDevicePolicyManager.setProfileEnabled(mAdminComponentName);
        }
    }

    public Intent buildProvisioningIntent(String action, Activity activity) {
        Intent out = new Intent(action);

        // From Marshmallow the full component name is passed; older versions receive only the
        // package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            out.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, MdmDeviceAdmin.getComponentName(context));
        } else {
            out.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME, context.getPackageName());
        }

        PersistableBundle extras = new PersistableBundle();

        applyMigrationAccount(out, extras, activity);

        addManagedProfileExtras(out, extras);

        // The extras bundle is attached only when migration or affiliation data was written into
        // it.
        if (extras.size() > 0)
            out.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);

        return out;
    }
}
