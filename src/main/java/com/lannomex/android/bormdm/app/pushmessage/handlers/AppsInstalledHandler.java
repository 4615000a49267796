/*
 * Logs the list of installed packages and triggers time-based log sending, then reports success.
 * Collaborators are built in run only when no setter supplied them. Both steps and the success
 * result run on a new thread, so run returns before the result is sent.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.ManagerFactory;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.AndroidHelper;

import java.util.Date;

import app.devicestate.DeviceStateReporter;
import app.devicestate.LogWriter;

public class AppsInstalledHandler extends PushMessageHandler {

    private DeviceStateReporter deviceStateReporter;
    private AndroidHelper androidHelper;
    private LogWriter logWriter;

    public AppsInstalledHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
    }

    @Override
    public void run() {
        if (deviceStateReporter == null) {
            // The factory's createAppManager supplies the DeviceStateReporter used for logging.
            deviceStateReporter = ManagerFactory.getInstance().createAppManager(context);
        }
        if (androidHelper == null) {
            androidHelper = new AndroidHelper(context);
        }
        if (logWriter == null) {
            logWriter = LogWriter.getInstance(context);
        }

        // The work runs off the caller's thread, and the result is sent only after both steps have
        // finished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                deviceStateReporter.logInstalledPackages();
                // Passes the current time in milliseconds as the reference for the time-based send
                // check.
                androidHelper.checkLogSendTimeBased(context, new Date().getTime());
                sendResult(ResultJsonHelper.resultFromFlag(true));
            }
        }).start();
    }

    public void setAndroidHelper(AndroidHelper androidHelper) {
        this.androidHelper = androidHelper;
    }

    public void setDeviceStateReporter(DeviceStateReporter deviceStateReporter) {
        this.deviceStateReporter = deviceStateReporter;
    }

    public void setLogWriter(LogWriter logWriter) {
        this.logWriter = logWriter;
    }
}
