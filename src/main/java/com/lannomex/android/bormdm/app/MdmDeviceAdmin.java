/*
 * Receives device-admin broadcasts for this app and passes them on to the app's own components.
 * Enabling and disabling are reported as "enabled" or "disabled" through a DeviceStateReporter.
 * Disabling also stores the time and may show a notification that opens EnrollmentActivity; it
 * then sends an "adminDeactivation" event through PolicyManager. Exiting lock-task mode goes to
 * the device manager, and the end of profile provisioning launches the intent from
 * ProvisioningHelper. The helper fields are created lazily on first use within an instance.
 */
package com.lannomex.android.bormdm.app;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.UserHandle;
import android.util.Log;
import android.widget.Toast;

import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.deskcenter.mobile.R;

import java.util.Date;

import app.devicestate.DeviceStateReporter;
import app.policy2.PolicyManager;

public class MdmDeviceAdmin extends DeviceAdminReceiver {
    private DeviceStateReporter settings;
    private PolicyManager adminSettings;
    private AndroidHelper lastDisabledStore;

    /**
     * The string "notification" is the system notification service name, so the cast to
     * NotificationManager holds.
     */
    private void showDisabledNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        new NotificationHelper(context, notificationManager).showClassNotificationFromResources(EnrollmentActivity.class, 36, R.string.device_admin_notify_title, R.string.device_admin_notify_message, android.R.drawable.ic_dialog_info);
    }

    /**
     * Creates the PolicyManager here if onEnabled has not already done so on this instance; the
     * event carries an empty payload.
     */
    private void notifyAdminDeactivation(Context context) {
        if (this.adminSettings == null) {
            this.adminSettings = new PolicyManager(context);
        }
        this.adminSettings.sendEvent("adminDeactivation", "");
    }

    /**
     * Reports the state first, then stores the current time in milliseconds since the epoch, then
     * decides on the notification, then sends the deactivation event.
     */
    @Override // android.app.admin.DeviceAdminReceiver
    public void onDisabled(Context context, Intent intent) {
        if (this.settings == null) {
            this.settings = DeviceManagerFactory.getInstance().getDeviceStateReporter(context);
        }
        if (this.lastDisabledStore == null) {
            this.lastDisabledStore = new AndroidHelper(context);
        }
        this.settings.reportAdminState("disabled");
        this.lastDisabledStore.setLastDisabledTime(context, new Date().getTime());
        // If the notification flag is off, this disable is silent and the flag is turned back on,
        // so a suppression covers only one disable event.
        if (DeviceAdminManager.isDisableNotificationEnabled()) {
            showDisabledNotification(context);
        } else {
            DeviceAdminManager.setDisableNotificationEnabled(true);
        }
        notifyAdminDeactivation(context);
    }

    /**
     * Reports "enabled" and clears the admin-disabled state kept by PolicyManager.
     */
    @Override // android.app.admin.DeviceAdminReceiver
    public void onEnabled(Context context, Intent intent) {
        if (this.settings == null) {
            this.settings = DeviceManagerFactory.getInstance().getDeviceStateReporter(context);
        }
        if (this.adminSettings == null) {
            this.adminSettings = new PolicyManager(context);
        }
        if (this.lastDisabledStore == null) {
            this.lastDisabledStore = new AndroidHelper(context);
        }
        this.settings.reportAdminState("enabled");
        this.adminSettings.setAdminDisabled(false);
    }

    /**
     * Built from the application context, so the same component is named whichever Context the
     * caller passes.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), MdmDeviceAdmin.class);
    }

    @Override // android.app.admin.DeviceAdminReceiver
    public void onLockTaskModeEntering(Context context, Intent intent, String packageName) {
        super.onLockTaskModeEntering(context, intent, packageName);
        Log.i("MdmDeviceAdmin", "onLockTaskModeEntering, package: " + packageName);
    }

    @Override // android.app.admin.DeviceAdminReceiver
    public void onLockTaskModeExiting(Context context, Intent intent) {
        super.onLockTaskModeExiting(context, intent);
        Log.i("MdmDeviceAdmin", "onLockTaskModeExiting");
        // A NotSupportedException from the device manager is swallowed, so on such devices the
        // exit is only logged.
        try {
            DeviceManagerFactory.getInstance().getDeviceManager(context).handleLockTaskExit();
        } catch (NotSupportedException e) {
        }
    }

    /**
     * An invalid provisioning intent is ignored without any message. A valid one starts the launch
     * intent from ProvisioningHelper; if that is null, an error is logged and a long toast is
     * shown.
     */
    @Override // android.app.admin.DeviceAdminReceiver
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        ProvisioningHelper provisioningHelper = new ProvisioningHelper(context);
        if (!provisioningHelper.isValidProvisioningIntent(intent)) {
            return;
        }
        Intent launchIntent = provisioningHelper.getLaunchIntent(intent);
        if (launchIntent != null) {
            context.startActivity(launchIntent);
            return;
        }
        Log.e("MdmDeviceAdmin", "DeviceAdminReceiver.onProvisioningComplete() invoked, but ownership not assigned");
        Toast.makeText(context, R.string.device_admin_receiver_failure, Toast.LENGTH_LONG).show();
    }

    @Override // android.app.admin.DeviceAdminReceiver
    public void onUserAdded(Context context, Intent intent, UserHandle userHandle) {
        Log.d("devuser", "kullaniici eklendi");
        super.onUserAdded(context, intent, userHandle);
    }

    @Override // android.app.admin.DeviceAdminReceiver
    public void onUserSwitched(Context context, Intent intent, UserHandle userHandle) {
        Log.d("devuser", "kullainci");
        super.onUserSwitched(context, intent, userHandle);
    }
}
