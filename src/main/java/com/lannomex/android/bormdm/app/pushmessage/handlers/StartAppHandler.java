/*
 * Launches an installed app named in the payload's package field. The checks run in order: an app
 * that is not installed gets an error, a disabled app gets the blacklist error, and only then is
 * startApplication tried, with its boolean choosing between true and a start error. On devices
 * where isApplicationEnabled throws NotSupportedException, the enabled check is skipped and the
 * start is attempted anyway.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import app.policy.AppManager;

import org.json.JSONObject;

public class StartAppHandler extends PushMessageHandler {
    /**
     * run sends these same texts as string literals and does not refer to these constants, so
     * editing a constant here does not change what run sends.
     */
    public static final String ERROR_MESSAGE = "An error occurred while starting";
    public static final String IN_BLACKLIST_MESSAGE = "Application is in a blacklist";
    public static final String NOT_INSTALLED_MESSAGE = "Application is not installed";
    private static final String PACKAGE_JSON = "package";
    private static final String TAG = "StartAppHandler";
    private AppManager appManager;

    public StartAppHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        // The AppManager comes from DeviceManagerFactory for this context; setAppManager can
        // replace it before run, for instance in tests.
        this.appManager = DeviceManagerFactory.getInstance().getAppManager(context);
    }

    public void setAppManager(AppManager appManager) {
        this.appManager = appManager;
    }

    @Override
    public void run() {
        JSONObject data = this.pushMessage.getData();
        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            this.sendResult(ResultJsonHelper.noData());
        } else {
            String packageName = data.optString("package");
            if (!this.appManager.isApplicationInstalled(packageName, null)) {
                this.sendResult(ResultJsonHelper.error("Application is not installed"));
            } else {

                try {
                    if (!this.appManager.isApplicationEnabled(packageName)) {
                        this.sendResult(ResultJsonHelper.error("Application is in a blacklist"));
                        // The return ends run at once, so no start is attempted for a disabled
                        // app.
                        return;
                    }
                } catch (NotSupportedException e) {
                    AppLogger.info(TAG, "isApplicationEnabled not supported for this device");
                }
                if (this.appManager.startApplication(packageName, null)) {
                    this.sendResult(ResultJsonHelper.result(true));
                } else {
                    this.sendResult(ResultJsonHelper.error("An error occurred while starting"));
                }
            }
        }
    }
}
