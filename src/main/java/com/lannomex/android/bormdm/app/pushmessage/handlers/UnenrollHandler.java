/*
 * Carries out an unenroll command pushed from the server, reporting success before any work is
 * done. When the agent is neither device owner nor running in a work profile, it removes managed
 * apps flagged for removal, logs out, wipes the agent's data, drops the device admin and replaces
 * existing notifications with an unenroll notice. Otherwise it only lifts the applied restrictions
 * through the device manager. The constructor builds every collaborator, and setters can replace
 * them before run.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceAdminManager;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import app.policy.AppInfoManager;
import app.policy.AppManager;

import app.devicepolicy.DeviceManager;

import java.util.List;

public class UnenrollHandler extends PushMessageHandler {

    private static final String TAG = "UnenrollHandler";
    private AppInfoManager appInfoManager;
    private AppManager appManager;
    private DeviceManager deviceManager;
    private AndroidHelper androidHelper;
    private DeviceAdminManager deviceRegistrationController;

    public UnenrollHandler(Context c, PushMessage pushMessage) {
        super(c, pushMessage);
        androidHelper = new AndroidHelper(context);
        deviceRegistrationController = new DeviceAdminManager(context);
        deviceManager = DeviceManagerFactory.getInstance().createDeviceManager(context);
        appInfoManager = new AppInfoManager(context);
        appManager = DeviceManagerFactory.getInstance().createAppManagerInstance(context);
    }

    @Override
    public void run() {
        AppLogger.logDebug(TAG, "run: start unroll process.");
        // The result is sent before the unenroll steps, so it already says success when those
        // steps begin.
        sendResult(ResultJsonHelper.resultFromFlag(true));

        if(!Util.isDeviceOwner(context) && !Util.isWorkProfile(context)) {
            removeMdmApps();
            androidHelper.logout(false, true, true);
            androidHelper.wipeAgentData();
            enableAdminRemovable();
            deviceRegistrationController.removeAdmin();
            // Notifications are cleared before the unenroll notice is shown, so the notice is the
            // one that remains.
            androidHelper.clearNotification();

            androidHelper.showUnenrollNotification();
        } else {
            // Device owner and work profile setups keep the agent and only have restrictions
            // turned off.
            deviceManager.setRestrictionApplied(false, getInstanceTypeForAction());
        }
    }

    //make admin removable so user can remove it from settings
    private void enableAdminRemovable() {
        try {
            deviceManager.setPrintingDisabled(true, getInstanceTypeForAction());
        } catch (NotSupportedException e) {
            // ignore
        }
    }

    /**
     * Does nothing unless the app manager reports managed apps. It then removes each stored
     * AppInfo whose remove-on-MDM-removal flag is set, and leaves the others installed.
     */
    private void removeMdmApps() {
        if (appManager.hasManagedApps()) {

            List<AppInfo> managedApps = appInfoManager.getAll();
            for (AppInfo appInfo : managedApps) {
                if (appInfo.isRemoveAppOnMDMRemoval()) {
                    appManager.removeApp(appInfo);
                }
            }

        }
    }

    public void setAppInfoManager(AppInfoManager appInfoManager) {
        this.appInfoManager = appInfoManager;
    }

    public void setAppManager(AppManager appManager) {
        this.appManager = appManager;
    }

    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    public void setAndroidHelper(AndroidHelper androidHelper) {
        this.androidHelper = androidHelper;
    }

    public void setDeviceRegistrationController(DeviceAdminManager deviceRegistrationController) {
        this.deviceRegistrationController = deviceRegistrationController;
    }
}
