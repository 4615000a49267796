/*
 * Base for push-message handlers: each subclass implements run() to act on the stored PushMessage
 * and then calls sendResult. sendResult wraps the result JSON in a PushResult with the message's
 * id and type, hands it to the PushResultClient and removes the message from its queue.
 * deletePushMessage picks the shared push-message queue or a per-user queue by user name.
 * getInstanceTypeForAction maps the message's isSecondaryProfile flag and the device's ownership
 * mode to an instance type. The three-argument constructor and setPushResultClient let a caller
 * supply the client instead of PushResultClient.fromContext.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.InvalidPushResultException;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResult;

import org.json.JSONException;
import org.json.JSONObject;

import app.push.PushResultClient;

import app.queue.QueueStore;

public abstract class PushMessageHandler implements Runnable {
    private static final String TAG = "PushMessageHandler";
    final PushMessage pushMessage;
    final Context context;

    private PushResultClient pushResultClient;

    public PushMessageHandler(final Context context, final PushMessage pushMessage) {
        this.context = context;
        this.pushMessage = pushMessage;
        this.pushResultClient = PushResultClient.fromContext(context);
    }

    public PushMessageHandler(Context context, PushMessage pushMessage, PushResultClient pushResultClient) {
        this.context = context;
        this.pushMessage = pushMessage;
        this.pushResultClient = pushResultClient;
    }

    public void deletePushMessage() {
        deletePushMessage(null);
    }

    /**
     * A null userName selects the default push-message queue, otherwise the queue for that user;
     * without a queue id nothing is deleted and only a warning is logged.
     */
    public void deletePushMessage(String userName) {
        if (pushMessage.getQueueId() != null) {
            (userName != null
                    ? new QueueStore(context).pushMessageQueueOf(userName)
                    : new QueueStore(context).pushMessageQueue())
                    .deleteItem(pushMessage.getQueueId());
        } else {
            AppLogger.warn(TAG, "queue id is null: " + pushMessage);
        }
    }

    @Override
    public abstract void run();

    /**
     * A missing or non-boolean isSecondaryProfile leaves the flag false. The flag only matters on
     * a company-owned work profile, where true gives CHILD and false gives PARENT; every other
     * device gets CHILD.
     */
    public Util.InstanceType getInstanceTypeForAction() {
        JSONObject pushMessageData = pushMessage.getData();

        boolean isSecondaryUserAction = false;

        try {
            if (pushMessageData != null && pushMessageData.has("isSecondaryProfile")) {
                isSecondaryUserAction = pushMessageData.getBoolean("isSecondaryProfile");
            }
        } catch (JSONException ignore) {  }

        if (Util.isCompanyOwnedWorkProfile(context)) {
            if (isSecondaryUserAction) {
                return Util.InstanceType.CHILD;
            } else {
                return Util.InstanceType.PARENT;
            }
        } else {
            return Util.InstanceType.CHILD;
        }
    }

    public void sendResult(JSONObject result) {
        this.sendResult(result, null);
    }

    public void sendResult(JSONObject result, String userName) {
        // Returning if  pushMessage is null.(if it's used programmatically)
        if (pushMessage == null) {
            AppLogger.debug(TAG, "sendResult, programmatic usage, don't send result");
            return;
        }

        try {
            // The result is enqueued before the message is deleted; an InvalidPushResultException
            // in this block skips the delete, so the message stays in its queue and the error is
            // only logged.
            PushResult pushResult = new PushResult(
                pushMessage.getId(), pushMessage.getType(), result
            );
            this.pushResultClient.enqueue(pushResult);

            deletePushMessage(userName);
        } catch (InvalidPushResultException e) {
            AppLogger.errorWithCause(TAG, "InvalidPushResultException at sendResult", e);
        }
    }

    public void setPushResultClient(PushResultClient pushResultClient) {
        this.pushResultClient = pushResultClient;
    }
}
