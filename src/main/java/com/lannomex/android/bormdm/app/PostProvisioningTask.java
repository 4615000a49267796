/*
 * Finishes the app's setup after Android managed provisioning, working from the provisioning
 * intent and its admin-extras bundle. getPostProvisioningLaunchIntent stores the IMEI and the
 * prefixed Knox and zero-touch extras in PrefManager, then picks which setup activity to open, or
 * null when the app is neither profile owner nor device owner. handlePostProvisioning runs the
 * one-time actions: a background permission self-grant, managed configurations and, on API 26+,
 * the affiliation id. A persisted PrefManager flag guards it. Both methods share the same
 * PrefManager and DevicePolicyManager, and neither calls the other.
 */
package com.lannomex.android.bormdm.app;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;
import com.google.android.apps.work.dpcsupport.ManagedConfigurationsSupport;

import java.util.Collections;
import java.util.Set;

import app.permission.PermissionHelper;
import platform.SdkLevel;

public class PostProvisioningTask {
    private final Context context;
    private final DevicePolicyManager devicePolicyManager;
    /**
     * PrefManager store that receives the copied extras, parent credentials and the
     * post-provisioning flag.
     */
    private final PrefManager settings;

    public PostProvisioningTask(Context context) {
        this.context = context;
        // Used for the profile-owner and device-owner checks and for setting affiliation ids.
        this.devicePolicyManager = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.settings = new PrefManager(context);
    }

    private void enableManagedConfigs() {
        ManagedConfigurationsSupport managedConfigurationsSupport = new ManagedConfigurationsSupport(context,
                MdmDeviceAdmin.getComponentName(context));
        managedConfigurationsSupport.enableManagedConfigurations();
    }

    private void applyKnoxCustomSettings(PersistableBundle extras) {
        // PersistableBundle exists only from API 21, so older devices store nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

        if (extras == null) {
            return;
        }
        // Only keys starting with the Knox custom prefix are copied, and each is read as a String.
        // Bundle.getString returns null when a key holds another type, so such values are stored
        // as null.
        Set<String> customBundleKeys = extras.keySet();
        for (String key : customBundleKeys) {
            if (key.startsWith("EMM.android.mdm.app.knox.custom")) {
                String value = extras.getString(key);
                settings.putKnoxCustomData(key, value);
            }
        }
    }

    private void applyZeroTouchSettings(PersistableBundle extras) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

        if (extras == null) return;
        Set<String> customBundleKeys = extras.keySet();
        for (String key : customBundleKeys) {
            // The same copy as for Knox keys, but for the zero-touch prefix, stored through
            // putZeroTouchData.
            if (key.startsWith("EMM.android.mdm.app.zeroTouch.custom")) {
                String value = extras.getString(key);
                settings.putZeroTouchData(key, value);
            }
        }
    }

    /**
     * setAffiliationIds needs API 26. handlePostProvisioning calls this only after
     * SdkLevel.isAtLeastOreo, and a missing bundle or missing affiliation_id string leaves the ids
     * untouched.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void setAffiliationIds(PersistableBundle extras) {
        if (extras == null) return;
        String affiliationId = extras.getString("affiliation_id");
        if (affiliationId != null) {
            devicePolicyManager.setAffiliationIds(MdmDeviceAdmin.getComponentName(context),
                    Collections.singleton(affiliationId));
        }
    }

    private void saveImei(Intent intent) {
        PrefManager manager = new PrefManager(context);
        // getStringExtra returns null when the extra is absent, so the stored IMEI may be null.
        String imei = intent.getStringExtra(DevicePolicyManager.EXTRA_PROVISIONING_IMEI);
        manager.setImei(imei);
    }

    public Intent getPostProvisioningLaunchIntent(Intent intent) {
        PersistableBundle ppExtras = (PersistableBundle) intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        String packageName = context.getPackageName();
        // The IMEI and the prefixed extras are stored before the owner check, so they are saved
        // even when this method returns null.
        saveImei(intent);

        applyKnoxCustomSettings(ppExtras);
        applyZeroTouchSettings(ppExtras);

        boolean accountRequested = SetupWizardHelper.isAccountRequested(ppExtras);
        boolean automaticStartReq = SetupWizardHelper.isAutomaticStartRequested(ppExtras);
        boolean isProfileOwner = devicePolicyManager.isProfileOwnerApp(packageName);
        boolean isDeviceOwner = devicePolicyManager.isDeviceOwnerApp(packageName);
        // Without profile-owner or device-owner status no activity is chosen and null is returned.
        if (isProfileOwner || isDeviceOwner) {
            // launch the setup activity
            Intent launchIntent;
            // Automatic start takes precedence over the profile-owner branch and passes the whole
            // extras bundle on to EnrollmentActivity.
            if (automaticStartReq) {
                launchIntent = new Intent(context, EnrollmentActivity.class);
                launchIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, ppExtras);
            } else if (isProfileOwner) {
                boolean parentIsDeviceOwner = false;
                if (ppExtras != null) {
                    try {
                        // parseBoolean gives true only for "true" in any letter case, and null or
                        // any other text gives false.
                        parentIsDeviceOwner = Boolean.parseBoolean(ppExtras.getString("is_mdm_device_owner"));
                    } catch (NumberFormatException numberFormatException) {
                        Log.e("PostProvisioningTask", "getPostProvisioningLaunchIntent: DeviceOwner Flag Parse Error");
                    }
                }
                // The flag is persisted on the profile-owner path whether it is true or false.
                settings.setIsParentDeviceOwner(parentIsDeviceOwner);
                Log.e("PostProvisioningTask", "updateUi: " + parentIsDeviceOwner);
                if (parentIsDeviceOwner) {
                    // ppExtras is non-null here, because parentIsDeviceOwner can be true only
                    // after it was read from the bundle.
                    String parentDeviceOwnerUsername = ppExtras.getString("parent_device_owner_username");
                    String parentDeviceOwnerToken = ppExtras.getString("parent_device_owner_token");
                    String parentDeviceOwnerUrl = ppExtras.getString("parent_device_owner_url");
                    String parentDeviceOwnerImei = ppExtras.getString("parent_device_owner_imei");
                    String parentDeviceOwnerLocalPnsUrl = ppExtras.getString("parent_device_owner_local_pns_url");

                    // The credentials are stored only when both token and username are present.
                    // The URL, IMEI and local PNS URL are then stored as given, possibly null, and
                    // this IMEI replaces the one saved by saveImei.
                    if (parentDeviceOwnerToken != null && parentDeviceOwnerUsername != null) {
                        settings.setUserName(parentDeviceOwnerUsername);
                        settings.setJwtToken(parentDeviceOwnerToken);
                        settings.setServerUrl(parentDeviceOwnerUrl);
                        settings.setImei(parentDeviceOwnerImei);
                        settings.setLocalPnsUrl(parentDeviceOwnerLocalPnsUrl);
                    }
                    launchIntent = new Intent(context, EnrollmentActivity.class);
                } else {
                    launchIntent = new Intent(context, ProfileManagementFinalActivity.class);
                }
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                launchIntent = new Intent(context, EnrollmentActivity.class);
            }
            // account_name is added only when an account was requested and a non-null name was
            // found.
            if (accountRequested) {
                String accountName = SetupWizardHelper.getAccountName(ppExtras);
                if (accountName != null) {
                    launchIntent.putExtra("account_name", accountName);
                }
            }
            // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a Context that is not an
            // Activity.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return launchIntent;
        }
        return null;
    }

    /**
     * Runs the post provisioning actions once; permission granting runs in a background thread.
     *
     * @return false if the actions have already been run.
     */
    public boolean handlePostProvisioning(Intent intent) {
        if (isPostProvisioningCompleted()) {
            // provisioning has already been completed
            return false;
        }
        // The flag is set before any work runs, so if a later step throws, the next call still
        // returns false and the actions are not retried.
        markProvisioningStarted();
        // Runtime permissions exist from API 23. The grant thread is started but not joined, so
        // this method can return before the grants finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Thread autoAppPermissionHandler = new Thread(new Runnable() {
                @Override
                public void run() {
                    PermissionHelper autoPerms = new PermissionHelper(context);
                    autoPerms.autoGrantSelf();
                }
            });
            autoAppPermissionHandler.start();
        }
        enableManagedConfigs();
        // The bundle is read again from the intent and may be null, which setAffiliationIds
        // handles.
        PersistableBundle ppExtras = (PersistableBundle) intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        if (SdkLevel.isAtLeastOreo()) {
            setAffiliationIds(ppExtras);
        }
        return true;
    }

    private boolean isPostProvisioningCompleted() {
        return settings.isPostProvisionCompleted();
    }

    private void markProvisioningStarted() {
        // The flag set here is the same persisted flag that isPostProvisioningCompleted reads.
        settings.setPostProvisionCompleted(true);
    }
}
