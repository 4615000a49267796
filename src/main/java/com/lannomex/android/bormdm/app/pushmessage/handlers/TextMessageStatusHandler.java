/*
 * Forwards a delivery status update for one chat message from a push to the messaging app. After
 * checking that the messaging app is installed and the push data is present, run reads the
 * required _id and status fields and broadcasts them to the app's status receiver. It then starts
 * the app if it is not marked as running and reports success. A missing field raises a
 * JSONException that is reported back as an error result.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class TextMessageStatusHandler extends PushMessageHandler {

    private static final String TAG = "TextMessageHandler";

    private final AndroidHelper androidHelper;

    private final PreferenceStore prefManager;

    //extras
    private static final String EXTRA_SERVER_MESSAGE_ID = "ServerMessageId";
    private static final String EXTRA_STATUS = "status";


    public TextMessageStatusHandler(Context c, PushMessage pushMessage) {
        super(c, pushMessage);
        androidHelper = new AndroidHelper(c);
        prefManager = new PreferenceStore(c);
    }

    /**
     * Accepts caller-supplied helpers instead of building them from the context.
     */
    public TextMessageStatusHandler(Context context, PushMessage pushMessage, AndroidHelper androidHelper, PreferenceStore prefManager) {
        super(context, pushMessage);
        this.androidHelper = androidHelper;
        this.prefManager = prefManager;
    }

    /**
     * Sends an explicit broadcast to MessageStatusReceiver carrying the server message id and the
     * status string unchanged.
     */
    private void sendMessageResultBroadcast(String serverMessageId, String status){
        Intent intent = new Intent("bormdm.intent.action.MESSAGE_STATUS_SEND");
        intent.setClassName("com.deskcenter.mobile.messaging", "com.lannomex.android.bormessaging.receiver.MessageStatusReceiver");
        intent.putExtra(EXTRA_SERVER_MESSAGE_ID, serverMessageId);
        intent.putExtra(EXTRA_STATUS, status);

        context.sendBroadcast(intent, "com.lannomex.android.bormdm.MESSAGE_SEND");
    }

    @Override
    public void run() {
        if (!androidHelper.isMessagingAppInstalled()) {
            sendResult(ResultJsonHelper.errorMessage("MobiVisor messaging is not installed"));
            return;
        }

        JSONObject data = pushMessage.getData();
        if (data == null) {
            AppLogger.logError(TAG, "Data can not be null");
            sendResult(ResultJsonHelper.failDataNull());
            return;
        }
        try {
            String messageId = data.getString("_id");
            String status = data.getString("status");

            // Unlike in the message handler, the broadcast here goes out before the messaging app
            // is triggered.
            sendMessageResultBroadcast(messageId, status);

            if (!prefManager.isMessagingRun()) {
                androidHelper.startDummyActivity("bormdm.intent.action.TRIGGER_BOR_MESSAGING");
            }

            sendResult(ResultJsonHelper.resultFromFlag(true));
        } catch (JSONException e) {
            AppLogger.logErrorException(TAG, "JSONException at TextMessageStatusHandler", e);
            sendResult(ResultJsonHelper.errorMessage(e.getMessage()));
        }
    }
}
