/*
 * Stops a running application named in a push message and reports the outcome. run validates the
 * payload and the install state on the calling thread, then does the actual stop on a new thread,
 * so run returns before the outcome is known. Results go out through sendResult: a data-null
 * failure, a success message for a package that is not installed, a not-supported error, or a flag
 * or error from the stop.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.PushResultClient;
import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import app.policy.AppManager;

import org.json.JSONObject;

public class StopAppHandler extends PushMessageHandler {

    private static final String TAG = "StopAppHandler";


    public static final String ERROR_MESSAGE = "An error occurred while stopping";
    public static final String NOT_INSTALLED_MESSAGE = "Application is not installed";
    public static final String NOT_SUPPORTED_MESSAGE = "Stop application is not supported for this device";

    private static final String PACKAGE_JSON = "package";
    /**
     * Delay in milliseconds before stopping this agent's own package.
     */
    private static final int SELF_PACKAGE_WAIT = 2000;

    private AppManager appManager;

    public StopAppHandler(Context context, PushMessage message) {
        super(context, message);
        init();
    }

    /**
     * Takes the result client and app manager from the caller instead of creating the app manager
     * through the factory.
     */
    public StopAppHandler(Context context, PushMessage message, PushResultClient resultClient, AppManager appManager) {
        super(context, message, resultClient);
        this.appManager = appManager;
    }

    private void init(){
        appManager = DeviceManagerFactory.getInstance().createAppManagerInstance(context);
    }

    @Override
    public void run() {

        JSONObject data = pushMessage.getData();
        if (data == null) {
            AppLogger.logError(TAG, "Data can not be null");
            sendResult(ResultJsonHelper.failDataNull());
            return;
        }
        // optString yields an empty string when the key is missing, and that name then goes
        // through the same checks.
        final String packageName = data.optString(PACKAGE_JSON);
        // For the agent's own package a success result is sent before the stop thread starts, and
        // execution continues into the checks below.
        if(context.getPackageName().equals(packageName)){
            sendResult(ResultJsonHelper.resultFromFlag(true));
        }
        // A package that is not installed is reported as a success carrying NOT_INSTALLED_MESSAGE,
        // not as an error.
        if(!appManager.checkInstalled(packageName, null)){
            sendResult(ResultJsonHelper.successMessage(NOT_INSTALLED_MESSAGE));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(context.getPackageName().equals(packageName)){
                    Util.sleepSafely(SELF_PACKAGE_WAIT);
                }
                boolean success;
                try {
                    success = appManager.stopApp(packageName);
                }catch (NotSupportedException e){
                    // A device whose app manager cannot stop apps ends here with an error result
                    // and no further call.
                    AppLogger.logWarning(TAG, NOT_SUPPORTED_MESSAGE);
                    sendResult(ResultJsonHelper.errorMessage(NOT_SUPPORTED_MESSAGE));
                    return;
                }
                if(success){
                    sendResult(ResultJsonHelper.resultFromFlag(true));
                }else{
                    sendResult(ResultJsonHelper.errorMessage(ERROR_MESSAGE));
                }
            }
        }).start();
    }

    public void setAppManager(AppManager appManager) {
        this.appManager = appManager;
    }
}
