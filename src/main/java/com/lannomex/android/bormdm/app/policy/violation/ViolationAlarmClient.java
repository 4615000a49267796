/*
 * Sends queued violation reports to the server, with one client instance per key. Callers push a
 * request through enqueue, which stores it in the per-key violation queue and immediately runs
 * process. process walks the queue, skips entries that are still waiting or that Util.isOwnProcess
 * flags, and hands the rest to send. send stamps the current process id, persists the item,
 * rebuilds the Retrofit API from Util.getServerUrl and fires the PUT. Its ViolationAlarmCallback
 * later deletes or reschedules the same queue item.
 */
package com.lannomex.android.bormdm.app.policy.violation;

import android.app.NotificationManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.AdminTimestampStore;
import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.LogQueue;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.crypto.OkClientFactory;

import java.util.Date;
import java.util.HashMap;

import enrollment.HeaderInterceptor;
import enrollment.UnauthorizedErrorHandler;
import retrofit.RestAdapter;
import app.queue.QueueStore;
import app.queue.QueueTask;

public class ViolationAlarmClient implements QueueTask {

    /**
     * Keyed by the string passed to getInstance. That key selects the queue, while the endpoint
     * always comes from Util.getServerUrl.
     */
    private static volatile HashMap<String, ViolationAlarmClient> instances = new HashMap<>();

    private final String serverUrl;
    private final Context context;
    private ViolationAlarmApi client;
    private LogQueue<ViolationAlarmRequest> queue;
    private RestAdapter restAdapter = null;
    private final PreferenceStore prefs;

    private ViolationAlarmClient(Context context, String serverUrl) {
        this.context = context;
        this.prefs = new PreferenceStore(context);

        // refreshApi reads the endpoint itself, so it can run before the serverUrl field is set.
        // If no URL is configured, client stays null until a later send refreshes it.
        refreshApi();

        this.serverUrl = serverUrl;
        queue = new QueueStore(context).violationQueue(serverUrl);
    }

    private ViolationAlarmApi createApi(String serverUrl) {
        // While restAdapter is null, each call builds a new adapter with logging, the default
        // OkHttp client, the header interceptor and the unauthorized-error handler.
        if(restAdapter == null){
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            AndroidHelper adminTimestampStore = new AndroidHelper(context);
            return new RestAdapter.Builder().setEndpoint(serverUrl).setLogLevel(
                    RestAdapter.LogLevel.BASIC).setLog(
                    new RestAdapter.Log() {
                        @Override
                        public void log(String message) {
                            AppLogger.info("ViolationAlarmClient", message);
                        }
                    })
                    .setClient(new OkClientFactory(context).createDefaultClient())
                    .setRequestInterceptor(new HeaderInterceptor(adminTimestampStore, false))
                    .setErrorHandler(
                            new UnauthorizedErrorHandler(new NotificationHelper(context, manager),
                                    prefs, adminTimestampStore))
                    .build()
                    .create(ViolationAlarmApi.class);
        }

        return restAdapter.create(ViolationAlarmApi.class);
    }

    public static ViolationAlarmClient getInstance(Context context,String serverUrl) {
        // The check outside the lock is repeated inside it, so two callers racing on the same key
        // create only one instance.
        if (!instances.containsKey(serverUrl)) {
            synchronized (ViolationAlarmClient.class) {
                if (!instances.containsKey(serverUrl)) {
                    instances.put(serverUrl, new ViolationAlarmClient(context,serverUrl));
                }
            }
        }

        return instances.get(serverUrl);
    }

    private boolean refreshApi(){
        String serverUrl = Util.getServerUrl(context);
        if (serverUrl != null) {
            client = createApi(serverUrl);
            return true;
        } else {
            return false;
        }
    }

    private void send(ViolationAlarmRequest violationAlarmRequest) {
        AppLogger.info("ViolationAlarmClient", "send violation request for " + violationAlarmRequest);
        // The process id is stamped and saved before the URL check, so even a request that is not
        // sent carries this process's id in the queue.
        prepare(violationAlarmRequest);

        if(!refreshApi()) {
            AppLogger.error("ViolationAlarmClient", "Server url is not set before send violation request!");
            return;
        }

        ViolationAlarmCallback callback = new ViolationAlarmCallback(context, serverUrl,violationAlarmRequest);
        client.sendViolation(violationAlarmRequest, callback);
    }

    private void prepare(ViolationAlarmRequest streamListRequest) {
        int id = Util.getProcessId();
        streamListRequest.setProcessId(id);
        queue.updateItem(streamListRequest);
    }

    @Override
    public int process() {
        int count = queue.getItemCount();
        if(count != 0) {
            AppLogger.debug("ViolationAlarmClient", "violationQueue count=" + count);
        }
        ViolationAlarmRequest request = queue.peekFirst();
        int failCount = 0;
        // The loop is bounded by the count read at entry and fetches each later position with
        // peekItemAt. The return value counts the requests handed to send: with three items, one
        // still waiting and one flagged as own, it returns 1.
        for (int i = 0; i < count && request != null; ++i, request = queue.peekItemAt(i)) {
            long waitUntil = request.getWaitUntilTimestamp();
            long now = (new Date()).getTime();
            //waiting queue item
            if (waitUntil > now) {
                AppLogger.warn("ViolationAlarmClient", "wait " + (double) (waitUntil - now) / 1000 +
                        " seconds.");
                continue;
            }
            if (Util.isOwnProcess(request)) {
                AppLogger.warn("ViolationAlarmClient", "already being processed, request=" + request);
                continue;
            }

            failCount++;
            send(request);
        }
        return failCount;
    }

    void enqueue(ViolationAlarmRequest request) {
        AppLogger.info("ViolationAlarmClient", "violation to be queued=" + request);
        queue.pushItem(request);
        // Processing right after the push means a new violation is sent at once when nothing
        // delays it.
        process();
    }

    @Override
    public boolean requiresConnection() {
        return true;
    }

    /**
     * The stored user name serves as the instance key, so each user name gets its own client and
     * queue.
     */
    public static ViolationAlarmClient getInstanceForUser(Context context) {
        PreferenceStore prefStore = new PreferenceStore(context);
        String userName = prefStore.getUserName();
        return ViolationAlarmClient.getInstance(context,userName);
    }
}
