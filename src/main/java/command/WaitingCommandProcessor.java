/*
 * Drains a queue of waiting command ids by fetching each full command from the command client and
 * feeding it to PushMessageManager.dispatchMessage as a push message. A command that cannot be
 * fetched stays queued untouched, and one that comes back as a null command is dropped. One whose
 * dispatch fails gets one more pass before it is dropped.
 */
package command;

import android.text.TextUtils;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.QueueDatabase;
import com.lannomex.android.bormdm.app.pushmessage.Command;
import com.lannomex.android.bormdm.app.pushmessage.InvalidPushMessageException;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.WaitingCommand;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.queue.QueueTask;

public class WaitingCommandProcessor implements QueueTask {

    private final QueueDatabase<WaitingCommand> waitingCommandQueue;
    /**
     * Source of full commands by id; a null return is read as a network problem.
     */
    private final CommandClient commandRepository;
    private final PushMessageManager pushMessageManager;

    public WaitingCommandProcessor(QueueDatabase<WaitingCommand> waitingCommandQueue,
                                   CommandClient commandRepository,
                                   PushMessageManager pushMessageManager) {
        this.waitingCommandQueue = waitingCommandQueue;
        this.commandRepository = commandRepository;
        this.pushMessageManager = pushMessageManager;
    }

    /**
     * Reports that this task needs a connection, since every item is fetched through
     * commandRepository.
     */
    @Override
    public boolean requiresConnection() {
        return true;
    }

    /**
     * Returns the number of commands handed to processCommand. Example: a command with fail count
     * 0 whose dispatch fails is bumped to 1 and kept; on its next failing pass, a count of 1 meets
     * the limit and it is deleted.
     */
    @Override
    public int process() {
        int processCount = 0;
        int size = waitingCommandQueue.getItemCount();
        if (size != 0)
            AppLogger.verbose("WaitingCommandProcessor", "waitingCommandQueue count=" + size);

        WaitingCommand waitingCommand = waitingCommandQueue.peekFirst();
        // Deletions wait until the loop ends, so the queue read by index through peekItemAt does
        // not change while it is walked.
        List<Long> discardList = new ArrayList<Long>();
        for (int i = 0; i < size && waitingCommand != null; ++i, waitingCommand = waitingCommandQueue.peekItemAt(i)) {
            Command command = commandRepository.fetchCommand(waitingCommand.getCommandId());
            if (command == null) {
                AppLogger.warn("WaitingCommandProcessor", "Network problem when getting command");
                // Neither deleted nor counted as a failure, so it is fetched again on the next
                // pass.
                continue;
            }

            if (command.isNullCommand()) {
                AppLogger.warn("WaitingCommandProcessor", "Cannot get valid command (ie. not found).");
                discardList.add(waitingCommand.getQueueId());
                continue;
            }

            ++processCount;
            boolean messageDispatched = processCommand(command);
            // A command without a queue id is never deleted here
            if ((messageDispatched || waitingCommand.getFailCount() >= 1) && waitingCommand.getQueueId() != null) {
                AppLogger.verbose("WaitingCommandProcessor", "Command will be deleted.");
                discardList.add(waitingCommand.getQueueId());

            } else {
                waitingCommand.incrementFailCount();
                waitingCommandQueue.updateItem(waitingCommand);
                AppLogger.verbose("WaitingCommandProcessor", "Fail count is incremented to " + waitingCommand.getFailCount());
            }

        }

        for (Long discard : discardList) {
            waitingCommandQueue.deleteItem(discard);
        }

        return processCount;
    }


    /**
     * Returns true once dispatchMessage returns, even if it answered the type as unsupported.
     * Returns false for a null command, or when the data or the message is rejected, after
     * reporting it. Empty data becomes a null data object, and a JSONException raised inside
     * dispatchMessage also lands in the first catch.
     */
    public boolean processCommand(Command command) {
        if (command != null) {
            String commandDataStr = command.getCommandData();
            JSONObject commandData = null;
            try {
                if (!TextUtils.isEmpty(commandDataStr)) {
                    commandData = new JSONObject(commandDataStr);
                }
                PushMessage pushMessage = new PushMessage(command.getId(), command.getCommandType(), commandData);
                pushMessageManager.dispatchMessage(pushMessage);
                return true;
            } catch (JSONException e) {
                AppLogger.error("WaitingCommandProcessor", "JSONException at NewCommandHandler, commandDataStr=" + commandDataStr);
                pushMessageManager.onInvalidPushMessage(command.getId(), command.getCommandType(), commandDataStr);
            } catch (InvalidPushMessageException e) {
                AppLogger.error("WaitingCommandProcessor", "InvalidPushMessageException at NewCommandHandler, command=" + command);
                pushMessageManager.onInvalidPushMessage(command.getId(), command.getCommandType(), commandDataStr);
            }
        }
        return false;
    }

}
