package app.push;

import android.app.NotificationManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.QueueDatabase;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.crypto.OkClientFactory;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResult;

import java.util.Date;
import java.util.HashMap;

import retrofit.RestAdapter;

import app.queue.QueueStore;
import app.queue.QueueTask;
import enrollment.HeaderInterceptor;
import enrollment.UnauthorizedErrorHandler;

/**
 * Manages pushing push-result messages to server while taking the following into account:
 * - connectivity
 * - server url
 * - locks
 * - reattempting
 */
public class PushResultClient implements QueueTask {

    private CommandResultService service;
    private RestAdapter restAdapter = null;

    private final Context context;

    private QueueDatabase<PushResult> queue;

    /**
     * One client per user name; creation is double-checked under the class lock, but the map
     * itself is a plain HashMap.
     */
    private static volatile HashMap<String, PushResultClient> instances = new HashMap<>();

    public PushResultClient(Context context, String user) {
        this.context = context;
        updateServiceUrl();

        QueueStore qstore = new QueueStore(context);
        queue = qstore.pushResultQueue(user);
    }

    private CommandResultService createService(String url) {
        // restrictedAdapter is never assigned, so a fresh service is built on every call;
        // updateServiceUrl runs before each send, so a changed server URL takes effect.
        if (restAdapter == null) {

            PrefManager settings = new PrefManager(context);
            AndroidHelper androidHelper = new AndroidHelper(context);

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationHelper notificationHelper = new NotificationHelper(context, nm);

            return new RestAdapter.Builder()
                    .setEndpoint(url)
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .setClient(new OkClientFactory(context).createDefaultClient())
                    .setRequestInterceptor(new HeaderInterceptor(androidHelper, false))
                    .setErrorHandler(new UnauthorizedErrorHandler(notificationHelper, settings, androidHelper))
                    .build()
                    .create(CommandResultService.class);
        }
        return this.restAdapter.create(CommandResultService.class);
    }

    public static PushResultClient getInstance(Context context, String user){
        if (!instances.containsKey(user)){
            synchronized (PushResultClient.class){
                if (!instances.containsKey(user)){
                    PushResultClient instance = new PushResultClient(context, user);
                    instances.put(user, instance);
                }
            }
        }
        return instances.get(user);
    }

    /**
     * Updates server url
     */
    private boolean updateServiceUrl() {
        // tries to update the server address
        // returns whether it was successful
        String serverUrl = Util.getServerUrl(context);
        if (serverUrl != null) {
            service = createService(serverUrl);
            return true;
        } else
            return false;
    }

    private void sendResult(PushResult result) {
        AppLogger.debug("PushResultClient", "send result for " + result);
        // The queue is stamped with this process id before sending, so later process() runs skip
        // it while the request is in flight.
        prepareResult(result);
        PushResultCallback callback = new PushResultCallback(result, this, new PrefManager(context));
        if (updateServiceUrl())
            service.sendCommandResult(result.getMessageId(), result, callback);
        else {
            AppLogger.error("PushResultClient", "Server url is not set before enroll!");
        }
    }

    /**
     * Apply all changes to {@link PushResult} before it is sent to the server:
     * sets the process id and stores the result in the queue.
     */
    private void prepareResult(PushResult pushResult) {
        pushResult.setProcessId(Util.getProcessId());
        queue.updateItem(pushResult);
    }

    /**
     * Goes through the queue and sends the results that are not already being processed.
     * sendResult does not remove messages from the queue, the callbacks do
     * @return number of messages sent
     */
    @Override
    public int process() {
        int messagesSent = 0;
        int count = queue.getItemCount();
        if (count != 0)
            AppLogger.info("PushResultClient", "pushResultQueue count=" + count);
        PushResult item = queue.peekFirst();
        // Items are read by index while callbacks may delete them, so a shrinking queue returns
        // null and ends the loop early.
        for (int i = 0; i < count; i++, item = queue.peekItemAt(i)) {
            // first, we check if there is no remaining countdown
            if (item == null)
                break;
            long waitUntil = item.getWaitUntilTimestamp(),
                    now = new Date().getTime();

            // Items still in backoff are skipped until waitUntilTimestamp passes.
            if (waitUntil > now)
                AppLogger.verbose("PushResultClient", "wait " + ((double) (waitUntil - now)) / 1000 + " seconds.");
            // second, we check whether the message is already locked by other workers
            else if (Util.isOwnProcess(item)) {
                AppLogger.verbose("PushResultClient", "already being processed, result=" + item);
            } else {
                messagesSent += 1;
                sendResult(item);
            }
        }
        return messagesSent;
    }

    public void enqueue(PushResult pushResult) {
        AppLogger.debug("PushResultClient", "queue push result, pushResult=" + pushResult);
        queue.pushItem(pushResult);
        // Enqueuing triggers an immediate pass over the whole queue, not only the new item.
        process();
    }

    /**
     * Get the client for the user stored in the settings of <code>Context</code>
     * @param context is the application context
     * @return initialized PushResultClient with data from <code>Context</code>
     */
    public static PushResultClient fromContext(Context context) {
        PrefManager settings = new PrefManager(context);
        return PushResultClient.getInstance(context, settings.getUserName());
    }

    @Override
    public boolean requiresConnection() {
        return true;
    }


    /**
     * Deletes the result from the queue
     * @param pushResultId
     */
    public void removeResult(long pushResultId) {
        queue.deleteItem(pushResultId);
    }

    /**
     * Updates pushResult in the queue
     * @param pushResult
     */
    public void updateResult(PushResult pushResult) {
        queue.updateItem(pushResult);
    }
}
