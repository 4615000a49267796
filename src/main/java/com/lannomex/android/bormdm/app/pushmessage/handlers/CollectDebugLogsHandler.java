/*
 * Collects a debug snapshot and sends log files on request. handleLogs writes device state and app
 * details to the logs, forces the debug log to rotate and starts a LogSendTask on the log
 * directory. Only if that succeeds does run wait one second and tell the debug QueueFileSender to
 * process its queue. The success flag is then sent unless setSendResult(false) was called.
 * Collaborators are built lazily unless injected through the setters.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.ManagerFactory;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.AppLogger;

import app.policy.AppManager;
import app.policy.AppManagerHelper;

import app.devicestate.DebugLogWriter;
import app.devicestate.DeviceStateReporter;
import app.devicestate.LogSendTask;

import filesend.QueueFileSender;

public class CollectDebugLogsHandler extends PushMessageHandler {
    public static final String WAIT_DEBUG_LOG_SEND_RESULT = "wait";
    public static final String SUCCESS_DEBUG_LOG_SEND_RESULT = "success";
    public static final String FAIL_DEBUG_LOG_SEND_RESULT = "fail";
    public static final String INTENT_DEBUG_LOG_SEND_RESULT = "intent.com.lannomex.android.bormdm.app.DEBUG_LOG_SEND_RESULT";
    public static final String EXTRA_DEBUG_LOG_SEND_RESULT = "intent.com.lannomex.android.bormdm.app.DEBUG_LOG_SEND_RESULT";
    private static final String TAG = "CollectDebugLogsHandler";
    /**
     * Milliseconds to wait before processing the file queue.
     */
    private static final long SEND_WAIT_TIME = 1000;
    private DeviceStateReporter deviceStateReporter;
    private AppManagerHelper appManagerHelper;
    /**
     * Cleared by setSendResult(false) to suppress the reply.
     */
    private boolean sendResult = true;
    private QueueFileSender fileSendClient;
    private DebugLogWriter debugLogWriter;
    private LogSendTask logSendTask;

    public CollectDebugLogsHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
    }

    @Override
    public void run() {
        // The steps run in order on the caller's thread: collection, then the delayed queue
        // processing, then the reply.
        boolean isHandleLogSucess = handleLogs();
        if (isHandleLogSucess) {
            addDebugLogFileQueueProcessor(context);
        }
        sendResult(isHandleLogSucess);
    }

    private boolean handleLogs() {
        try {
            if (deviceStateReporter == null) {
                deviceStateReporter = ManagerFactory.getInstance().createAppManager(context);
            }
            // State is logged first, then app lists and details, so all of it is written before
            // the log rotation below.
            deviceStateReporter.logAllState();
            if (appManagerHelper == null) {
                appManagerHelper = new AppManagerHelper(new AppManager(context), context);
            }
            appManagerHelper.logApps();
            appManagerHelper.logAppDetails();
            if (debugLogWriter == null) {
                debugLogWriter = DebugLogWriter.getInstance(context);
            }
            // Rotation happens before the LogSendTask is created for the same directory.
            debugLogWriter.forceRotate(debugLogWriter.getLogDirectory());
            if (logSendTask == null) {
                logSendTask = new LogSendTask(context, debugLogWriter.getLogDirectory(), 222);
            }
            logSendTask.start();
        } catch (Exception e) {
            AppLogger.exception(TAG, "Exception", e);
            return false;
        }
        return true;
    }


    /**
     * This boolean overload hands the JSON built from the flag to the inherited
     * sendResult(JSONObject).
     */
    private void sendResult(boolean isHandleLogSucess) {
        if (!sendResult) {
            return;
        }
        sendResult(ResultJsonHelper.resultFromFlag(isHandleLogSucess));
    }

    private void addDebugLogFileQueueProcessor(Context context) {
        // Blocks the calling thread for SEND_WAIT_TIME before processing starts.
        Util.sleepSafely(SEND_WAIT_TIME);
        if (fileSendClient == null) {
            PreferenceStore prefManager = new PreferenceStore(context);
            // The debug sender instance is looked up by the user name stored in preferences.
            fileSendClient = QueueFileSender.getDebugInstance(context, prefManager.getUserName());
        }
        fileSendClient.process();
    }

    public void setAppManagerHelper(AppManagerHelper appManagerHelper) {
        this.appManagerHelper = appManagerHelper;
    }

    public void setDebugLogWriter(DebugLogWriter debugLogWriter) {
        this.debugLogWriter = debugLogWriter;
    }

    public void setDeviceStateReporter(DeviceStateReporter deviceStateReporter) {
        this.deviceStateReporter = deviceStateReporter;
    }

    public void setFileSendClient(QueueFileSender fileSendClient) {
        this.fileSendClient = fileSendClient;
    }

    public void setLogSendTask(LogSendTask logSendTask) {
        this.logSendTask = logSendTask;
    }

    public void setSendResult(boolean sendResult) {
        this.sendResult = sendResult;
    }

}
