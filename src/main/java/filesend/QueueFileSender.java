/*
 * Uploads queued files through a Retrofit FileSendApi and a pluggable FileSender, with one queue
 * per instance. Instances are cached per URL part in two static maps, one for regular log queues
 * and one for debug logs. process() takes up to 1000 items and skips those still waiting or
 * already in process. It sends each remaining item through sendFile and pauses between sends.
 * sendFile rebuilds the API from the current server URL each time and drops queue entries whose
 * file is gone. A JWT token must exist before anything is sent.
 */
package filesend;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.devicestate.LogUploadTask;
import app.devicestate.LogUploader;
import app.queue.QueueStore;
import app.queue.QueueTask;
import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.QueueDatabase;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.crypto.OkClientFactory;
import com.lannomex.android.bormdm.app.management.filesending.QueueFile;
import enrollment.HeaderInterceptor;
import enrollment.UnauthorizedErrorHandler;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import retrofit.RestAdapter;

/**
 * Processes the local log file and device logs queue.
 */
public class QueueFileSender implements QueueTask {

    /**
     * Keyed by URL part; entries are added once and never removed, so each key keeps one sender
     * for the life of the process.
     */
    private static volatile HashMap<String, QueueFileSender> clients = new HashMap<>();
    private static volatile HashMap<String, QueueFileSender> debugClients = new HashMap<>();
    private final Context context;
    private final QueueDatabase<QueueFile> queue;
    private final FileSender fileSender;

    private AndroidHelper tokenStore;

    private RestAdapter restAdapter = null;
    /**
     * Retrofit api object.
     */
    private FileSendApi api;

    public QueueFileSender(Context context, QueueDatabase<QueueFile> queue, FileSender fileSender) {
        this.context = context;
        this.queue = queue;
        this.fileSender = fileSender;

        this.tokenStore = new AndroidHelper(context);

        refreshApi();
    }

    /**
     * When restAdapter is null, a new adapter is built for the endpoint. It logs through
     * AppLogger, adds headers from the token store and routes unauthorized errors to
     * UnauthorizedErrorHandler.
     */
    private FileSendApi createApi(String endpoint) {
        if (restAdapter == null) {

            PrefManager settings = new PrefManager(context);
            AndroidHelper tokenStore = new AndroidHelper(context);
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            return new RestAdapter.Builder()
                    .setEndpoint(endpoint)
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String s) {
                            AppLogger.debug("FileSendClient", s);
                        }
                    })
                    .setClient(new OkClientFactory(context).createDefaultClient())
                    .setRequestInterceptor(new HeaderInterceptor(tokenStore, false)
                    )
                    .setErrorHandler(new UnauthorizedErrorHandler(new NotificationHelper(context, notificationManager), settings, tokenStore))
                    .build()
                    .create(FileSendApi.class);
        }

        return restAdapter.create(FileSendApi.class);
    }

    public static QueueFileSender getDebugInstance(Context context, String urlPart) {

        // Double-checked creation: the outer check skips locking once a key exists, and the inner
        // check under the lock stops two threads creating senders for the same key.
        if (!debugClients.containsKey(urlPart)) {
            synchronized (QueueFileSender.class) {
                if (!debugClients.containsKey(urlPart)) {
                    // Every debug sender uses the same debug log queue whatever its URL part, and
                    // broadcasts results on the debug-log intent.
                    QueueDatabase<QueueFile> queue = new QueueStore(context).debugLogQueue();
                    LogUploadTask logUploader = new LogUploadTask(
                            new Intent("intent.com.lannomex.android.bormdm.app.DEBUG_LOG_SEND_RESULT"),
                            "intent.com.lannomex.android.bormdm.app.DEBUG_LOG_SEND_RESULT");

                    debugClients.put(urlPart, new QueueFileSender(context, queue, logUploader));
                }
            }
        }

        return debugClients.get(urlPart);
    }

    public static QueueFileSender getInstance(Context context, String urlPart) {

        if (!clients.containsKey(urlPart)) {
            synchronized (QueueFileSender.class) {
                if (!clients.containsKey(urlPart)) {
                    // Each regular sender gets the log queue for its own URL part.
                    QueueDatabase<QueueFile> queue = new QueueStore(context).logFileQueue(urlPart);

                    clients.put(urlPart, new QueueFileSender(context, queue, new LogUploader()));
                }
            }
        }

        return clients.get(urlPart);

    }

    /**
     * Retries to get the api baseUrl, from settings.
     * @return true if there is a api baseUrl for upload, otherwise false
     */
    private boolean refreshApi() {
        // Returns false while no server URL is set, leaving api as it was.
        String apiBaseUrl = Util.getServerUrl(this.context);
        if (apiBaseUrl != null) {
            api = createApi(apiBaseUrl);
            return true;
        }
        return false;
    }

    private void sendFile(QueueFile item) {

        if (!refreshApi()) {
            AppLogger.warn("FileSendClient", "Server url is not set before file send!");
            return;
        }

        // A missing file cannot be sent, so its entry is deleted rather than retried.
        if (!new File(item.getFilePath()).exists()) {
            AppLogger.info("FileSendClient", "Cannot find file, delete it: " + item.getFilePath());
            if (item.getQueueId() != null) {
                queue.deleteItem(item.getQueueId());
            }

            return;
        }

        fileSender.sendFile(context, api, item);
    }

    @Override
    public int process() {
        // Locks this instance, so two calls on the same sender never send at the same time;
        // senders for other keys run independently.
        synchronized (this) {
            int totalCount = queue.getItemCount();
            if (totalCount != 0) {
                AppLogger.info("FileSendClient", "logFileQueue count=" + totalCount);
            }
            int processedCount = 0;

            // Without a token nothing is sent and 0 is returned, even when items are queued.
            String token = tokenStore.getJwtToken();
            if (token == null) {
                AppLogger.warn("FileSendClient", "No JWT token exists before file send!");
                return processedCount;
            }

            if (totalCount > 0) {
                List<QueueFile> items = queue.getItems(1000);

                for (int i = 0; i < items.size(); i++) {

                    QueueFile item = items.get(i);
                    long waitUntil = item.getWaitUntilTimestamp();
                    long now = new Date().getTime();

                    // Items still in back-off are skipped and do not count as processed.
                    if (waitUntil > now) {
                        AppLogger.verbose("FileSendClient", "wait " + (double) (waitUntil - now) / 1000 + " seconds.");
                        continue;
                    }

                    if (Util.isOwnProcess(item)) {
                        AppLogger.verbose("FileSendClient", "already being processed, queueFile=" + item);
                        continue;
                    }

                    processedCount++;
                    long sendFileTimeStart = System.nanoTime();
                    sendFile(item);
                    long sendFileTime = System.nanoTime() - sendFileTimeStart;
                    AppLogger.info("FileSendClient", "file send duration: " + nanosToMillis(sendFileTime) + "ms");

                    // Pauses one second plus twice the send time before the next item, e.g. a 400
                    // ms send waits 1800 ms; the check uses totalCount, not the number of fetched
                    // items.
                    if (i + 1 < totalCount) {
                        Util.sleepSafely(1000 + (nanosToMillis(sendFileTime) * 2));
                    }

                }
            }

            return processedCount;
        }
    }

    private long nanosToMillis(long nano) {
        return nano / 1000000;
    }

    /**
     * Reports that this task needs a network connection.
     */
    @Override
    public boolean requiresConnection() {
        return true;
    }
}
