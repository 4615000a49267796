/*
 * Runs every pending-work queue of the app in one pass. processAll lazily assembles a fixed list
 * of QueueTask objects for the stored user. It then calls each task in order, skipping tasks that
 * need a network when none is available. Failures in one task are logged and reported without
 * stopping later tasks, and the return value is the sum of what each task processed.
 */
package app.queue;

import android.content.Context;
import android.util.Log;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.QueueDatabase;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.brisaro.BrisaRoQueueProcessor;
import com.lannomex.android.bormdm.app.policy.violation.ViolationAlarmClient;
import com.lannomex.android.bormdm.app.pushmessage.WaitingCommand;

import command.CommandClient;
import command.PushMessageManager;
import command.WaitingCommandProcessor;
import enrollment.AppInstalledClient;
import app.policy.AppUsageQueueProcessor;
import app.push.PushResultClient;

import java.util.ArrayList;
import java.util.List;

public class QueueProcessor {

    private final Context context;
    /**
     * Filled once by ensureTasks and reused on later passes, so this instance does not pick up a
     * change of user name.
     */
    private List<QueueTask> tasks = new ArrayList<>();
    private PrefManager prefs;
    private AndroidHelper helper;

    public QueueProcessor(Context context) {
        this.context = context;
    }

    private void addWaitingCommandTask(List<QueueTask> tasks, String userName) {
        QueueStore store = new QueueStore(context);
        QueueDatabase<WaitingCommand> queue = store.waitingCommandQueue(userName);
        // No task is added when the store yields no queue.
        if (queue != null) {
            CommandClient commandClient = new CommandClient(context);
            PushMessageManager pushMessageManager = new PushMessageManager(context);
            tasks.add(new WaitingCommandProcessor(queue, commandClient, pushMessageManager));
        }
    }

    private void ensureTasks() {
        if (prefs == null) {
            prefs = new PrefManager(context);
        }
        if (helper == null) {
            helper = new AndroidHelper(context);
        }
        if (tasks.isEmpty()) {
            String userName = prefs.getUserName();
            tasks.add(PushResultClient.getInstance(context, userName));
            tasks.add(ViolationAlarmClient.getInstance(context, userName));
            tasks.add(AppInstalledClient.getInstance(context, userName));
            tasks.add(AppUsageQueueProcessor.getInstance(context, userName));
            tasks.add(new PushMessageManager(context));
            addWaitingCommandTask(tasks, userName);
            tasks.add(new BrisaRoQueueProcessor(context, userName));
            // When logged in, a second push-result task is created for the empty user name.
            if (prefs.isLoggedIn()) {
                tasks.add(PushResultClient.getInstance(context, ""));
            }
        }
    }

    private int processQueues() {
        int processed = 0;
        for (QueueTask task : tasks) {
            // Network availability is checked again for each task, so a connection lost mid-pass
            // skips only later tasks.
            if (task.requiresConnection() && !helper.isNetworkAvailable()) {
                continue;
            }
            try {
                processed += task.process();
            } catch (Exception e) {
                Log.e("QueueProcessService", "processQueues: ", e);
                Util.reportExceptionToAcra(e, context);
            }
        }
        return processed;
    }

    public int processAll() {
        // ensureTasks must run first because it creates helper, which processQueues dereferences.
        ensureTasks();
        return processQueues();
    }
}
