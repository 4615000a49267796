package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.QueueDatabase;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.WaitingCommand;

import org.json.JSONObject;

import app.queue.QueueStore;
import command.CommandClient;
import command.PushMessageManager;
import command.WaitingCommandProcessor;

/**
 * A command waits on the server: its id ("commandId", else the message id) goes to the waiting
 * command queue, and the queue is worked at once on a background thread. The fetched command runs
 * as its own push message and reports its own result, so none is sent for this message.
 */
public class NewCommandHandler extends PushMessageHandler {
    private static final String TAG = "NewCommandHandler";

    public NewCommandHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
    }

    @Override
    public void run() {
        JSONObject data = pushMessage.getData();
        String commandId = data != null ? data.optString("commandId", pushMessage.getId()) : pushMessage.getId();
        String userName = new PreferenceStore(context).getUserName();
        final QueueDatabase<WaitingCommand> queue = new QueueStore(context).waitingCommandQueue(userName);
        queue.pushItem(new WaitingCommand(commandId));
        deletePushMessage();
        AppLogger.debug(TAG, "command queued: " + commandId);

        new Thread(new Runnable() {
            @Override
            public void run() {
                new WaitingCommandProcessor(queue, new CommandClient(context), new PushMessageManager(context)).process();
            }
        }).start();
    }
}
