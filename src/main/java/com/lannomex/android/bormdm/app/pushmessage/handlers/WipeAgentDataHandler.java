/*
 * Wipes agent-side data in one of three modes chosen by the push message type. wipe_logs_custom
 * deletes only the categories named in the data's types list and clears the queues named in its
 * queues list. wipe_logs deletes logs, downloaded APKs and the files directory and calls
 * clearStaleQueues with policy.db. Any other type does the same deletions, clears stored policies
 * and calls clearStaleQueues with null; after a short pause it clears the preference files and,
 * for a device owner, re-registers the work account. Collaborators are created in the constructor
 * and can be swapped through the setters.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;
import android.util.Log;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.FileUtils;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import app.devicestate.DebugLogWriter;
import app.devicestate.LogWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.policy2.PolicyManager;

import app.push.ResultJsonHelper;

import app.queue.QueueStore;

public class WipeAgentDataHandler extends PushMessageHandler {
    private final static String TAG = "WipeAgentDataHandler";
    private static final int WAIT_TIME_TO_SEND_RESULT = 1000;
    private PrefManager prefManager;
    private QueueStore queueManager;
    private DebugLogWriter debugLogWriter;
    private LogWriter logWriter;
    private FileUtils ioUtil;
    private PolicyManager policyManager;
    private AndroidHelper androidHelper;
    /**
     * When false, the boolean sendResult overload sends nothing, so a wipe can run without
     * reporting.
     */
    private boolean sendResult = true;

    public WipeAgentDataHandler(Context context, PushMessage data) {
        super(context, data);
        this.prefManager = new PrefManager(context);
        this.queueManager = new QueueStore(context);
        this.logWriter = LogWriter.getInstance(context);
        this.debugLogWriter = DebugLogWriter.getInstance(context);
        this.ioUtil = new FileUtils();
        this.policyManager = new PolicyManager(context);
        this.androidHelper = new AndroidHelper(context);
    }

    /**
     * An item that getString rejects is logged and skipped, so the list can be shorter than the
     * array.
     */
    private List<String> convertToList(JSONArray jsonArray) {
        List<String> res = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); ++i) {
            try {
                res.add(jsonArray.getString(i));
            } catch (JSONException ex) {
                Log.e(TAG, "convertToList item " + i + " of " + jsonArray, ex);
            }
        }

        return res;
    }

    private void deleteDownloadedApks() {
        File dir = context.getExternalFilesDir("downloads");
        ioUtil.deleteRecursively(dir);
    }

    private void deleteFilesDir() {
        File dir = context.getFilesDir();
        ioUtil.deleteRecursively(dir);
    }

    /**
     * Names are passed unchanged to clearMatching; the policy.db check below is an exact match.
     */
    private void removeQueues(List<String> queues) {
        queueManager.clearMatching(queues.toArray(new String[queues.size()]));

        // Removing the policy queue also clears the stored policies.
        if (queues.contains("policy.db")) {
            this.policyManager.clearPolicies();
        }
    }

    /**
     * Each recognised name triggers one deletion and other names are ignored. The deletions always
     * run in this fixed order whatever the list order, e.g. ["filesDir","debugLogs","x"] deletes
     * debug logs first, then the files directory.
     */
    private void removeTypes(List<String> types) {
        if (types.contains("debugLogs")) {
            debugLogWriter.deleteAllLogs();
        }

        if (types.contains("deviceLogs")) {
            logWriter.deleteAllLogs();
        }

        if (types.contains("downloadedApks")) {
            deleteDownloadedApks();
        }

        if (types.contains("prefManager")) {
            prefManager.clearPrefFiles();
        }

        if (types.contains("filesDir")) {
            deleteFilesDir();
        }
    }

    /**
     * Success uses the standard flag result; failure builds a status error object with its message
     * by hand.
     */
    private void sendResult(boolean result) {
        if (!sendResult) return;

        JSONObject data = new JSONObject();
        if (result) {
            sendResult(ResultJsonHelper.resultFromFlag(true));
        } else {
            try {
                data.put("status", "error");
                data.put("message", "some data cannot be deleted.");
                sendResult(data);
            } catch (JSONException ex) {
                AppLogger.errorWithCause(TAG, "Error at sendResult ", ex);
            }
        }
    }

    @Override
    public void run() {
        try {
            if (isCustomWipe()) {
                JSONObject data = pushMessage.getData();

                if (data == null) {
                    // Without data nothing is deleted and a failure is reported.
                    sendResult(false);
                    return;
                }

                // Success is reported before any deletion; if a later step throws, the catch sends
                // a failure result as well.
                sendResult(true);

                if (data.has("types")) {
                    List<String> types = convertToList(data.getJSONArray("types"));
                    removeTypes(types);
                }

                if (data.has("queues")) {
                    List<String> queues = convertToList(data.getJSONArray("queues"));
                    removeQueues(queues);
                }
            } else {
                logWriter.deleteAllLogs();
                debugLogWriter.deleteAllLogs();
                deleteDownloadedApks();
                deleteFilesDir();

                if (isWipeOnlyLogs()) {
                    // Unlike the full wipe, policy.db is passed to clearStaleQueues instead of
                    // null, and stored policies are kept.
                    queueManager.clearStaleQueues(new String[]{"policy.db"});
                    sendResult(true);
                } else {
                    policyManager.clearPolicies();
                    queueManager.clearStaleQueues(null);
                    sendResult(true);

                    // Waits WAIT_TIME_TO_SEND_RESULT, 1000 ms, after queuing the result and before
                    // the preference files are cleared.
                    Util.sleepSafely(WAIT_TIME_TO_SEND_RESULT);
                    prefManager.clearPrefFiles();

                    if (Util.isDeviceOwner(context)) {
                        androidHelper.registerWorkAccount(false);
                    }
                }
            }
        } catch (Exception ex) {
            AppLogger.errorWithCause(TAG, "Exception at WipeAgentData", ex);
            sendResult(false);
        }
    }

    private boolean isCustomWipe() {
        // Returns false for a null message instead of reading its type.
        return pushMessage != null && pushMessage.getType().equals("wipe_logs_custom");
    }

    private boolean isWipeOnlyLogs() {
        return pushMessage != null && pushMessage.getType().equals("wipe_logs");
    }

    public void setDebugLogWriter(DebugLogWriter debugLogWriter) {
        this.debugLogWriter = debugLogWriter;
    }

    public void setIoUtil(FileUtils ioUtil) {
        this.ioUtil = ioUtil;
    }

    public void setLogWriter(LogWriter logWriter) {
        this.logWriter = logWriter;
    }

    public void setPolicyManager(PolicyManager policyManager) {
        this.policyManager = policyManager;
    }

    public void setPrefManager(PrefManager prefManager) {
        this.prefManager = prefManager;
    }

    public void setQueueManager(QueueStore queueManager) {
        this.queueManager = queueManager;
    }

    public void setSendResult(boolean sendResult) {
        this.sendResult = sendResult;
    }
}
