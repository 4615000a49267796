/*
 * Handles a push request to uninstall one package. run checks for "package", records an AppInfo
 * for the request in AppInfoManager and reports progress through AppPushResultSender. If the
 * package is not installed it reports success at once and stops. Otherwise it reports
 * "transmitted", allows uninstallation of that package and registers a receiver that blocks it
 * again once the package is fully removed. It then starts an uninstall chosen by the silent flag
 * and device mode, and both paths end by deleting the push message and marking the app list as
 * changed.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.ManagerFactory;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.AppLogger;
import com.deskcenter.mobile.R;

import app.policy.AppInfoManager;
import app.policy.AppManager;
import app.policy.AppPushResultSender;

import org.json.JSONObject;

public class AppUninstallHandler extends PushMessageHandler {

    private static final String TAG = "AppUninstallHandler";
    private AppPushResultSender appPushResultSender;
    private AppManager appManager;
    private AppInfoManager appInfoManager;

    public AppUninstallHandler(Context c, PushMessage pushMessage) {
        super(c, pushMessage);
        appManager = ManagerFactory.getInstance().getAppManager(c);
        appInfoManager = new AppInfoManager(c);
    }

    @Override
    public void run() {
        JSONObject data = pushMessage.getData();
        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            sendResult(ResultJsonHelper.failDataNull());
            return;
        }
        // isNull is true both for a missing key and for JSON null, so either case gets
        // failFieldNull("package").
        if (data.isNull("package")) {
            AppLogger.error(TAG, "cannot find 'package' in data!");
            sendResult(ResultJsonHelper.failFieldNull("package"));
            return;
        }
        final String packageName = data.optString("package");
        // optString returns "" for a missing key, which the check below replaces with the
        // localized unknown text.
        String appName = data.optString("app_name");
        String imageUrl = data.optString("image_url");
        imageUrl = AppInstallHandler.fixUrl(context, imageUrl);
        boolean isSilent = data.optBoolean("silent");
        int installedAppStatus;
        boolean isInstalled = appManager.isInstalled(packageName, null);
        // An installed package is recorded as not yet done; an absent one as already done, which
        // the early path below reports as success.
        if (isInstalled) {
            installedAppStatus = AppInfo.STATUS_UNSUCCESSFUL;
        } else {
            installedAppStatus = AppInfo.STATUS_ALREADY_DONE;
        }
        // The current time in milliseconds is stored as a string, and the push message id ties
        // this record to the request.
        final AppInfo appInfo = new AppInfo(packageName, null, installedAppStatus,
                AppInfo.TYPE_UNINSTALL,
                pushMessage.getId(), Long.toString(System.currentTimeMillis()),
                true, null, null, false, false);
        if (appName == null || appName.equals("")) {
            appName = context.getString(R.string.unknown_text);
        }
        appInfo.setAppName(appName);
        appInfo.setImageUrl(imageUrl);
        // The record is stored before either result path runs, so both paths have an entry in
        // AppInfoManager.
        appInfoManager.add(appInfo);

        // An injected sender is kept; one is created only if none was set.
        if (appPushResultSender == null) {
            appPushResultSender = new AppPushResultSender(context);
        }

        // Nothing to remove: report success with a smaller AppInfo, mark the list changed, delete
        // the message and return before any receiver is registered.
        if (!isInstalled) {
            AppInfo appUninstallSuccessInfo = new AppInfo(packageName, installedAppStatus,
                    AppInfo.TYPE_UNINSTALL, pushMessage.getId());
            appPushResultSender.sendResult(appUninstallSuccessInfo, true, "success");
            appManager.setAppListChanged(true);
            deletePushMessage();
            return;
        } else {
            appPushResultSender.sendResult(appInfo, true, "transmitted");
        }


        PreferenceStore pref = new PreferenceStore(context);
        pref.getAppBlacklist("uninstall");

        try {
            // Uninstallation must be allowed before it starts; if the device does not support
            // this, the warning is only logged and the uninstall below is still attempted.
            appManager.setAllowPackageUninstallation(packageName, true, null);
        } catch (NotSupportedException e) {
            AppLogger.warn(TAG, "setAllowPackageUninstallation is not supported for this device.");
        }

        // Blocks uninstallation of the package name again once a removal broadcast names that
        // package; removals of other packages are ignored.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For a data URI such as "package:com.example.app" this yields "com.example.app".
                String pn = intent.getData().getEncodedSchemeSpecificPart();
                try {
                    if (pn.equals(packageName)) {
                        appManager.setAllowPackageUninstallation(pn, false, null);
                    }
                } catch (NotSupportedException e) {
                    AppLogger.warn(TAG, "setAllowPackageUninstallation is not supported for this device.");
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        // PACKAGE_FULLY_REMOVED is broadcast after a package and its data are gone. The "package"
        // data scheme is required because broadcasts carrying a data URI match only filters that
        // declare its scheme.
        filter.addAction("android.intent.action.PACKAGE_FULLY_REMOVED");
        filter.addDataScheme("package");
        context.registerReceiver(receiver, filter);

        // Silent with support for it: uninstallSilently with the stored AppInfo. Silent without
        // support, on a device that is neither device owner nor work profile: update the status
        // and call uninstall(packageName). In any other case no uninstall call is made here.
        if (isSilent && appManager.supportsSilentUninstall()) {
            appManager.uninstallSilently(appInfo);
        } else if (isSilent && !Util.isDeviceOwner(context) && !Util.isWorkProfile(context)) {
            appManager.updateAppStatus(1, appInfo.getStatus());
        try {
            appManager.uninstall(packageName);
        } catch (NotSupportedException e) {
            e.printStackTrace();
        }
        }
        deletePushMessage();

        appManager.setAppListChanged(true);
    }

    /**
     * The setters replace collaborators; appManager and appInfoManager are built in the
     * constructor, so replacements must be set before run.
     */
    public void setAppInfoManager(AppInfoManager appInfoManager) {
        this.appInfoManager = appInfoManager;
    }

    public void setAppManager(AppManager appManager) {
        this.appManager = appManager;
    }

    public void setAppPushResultSender(AppPushResultSender appPushResultSender) {
        this.appPushResultSender = appPushResultSender;
    }
}
