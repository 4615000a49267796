/*
 * Drains a persistent queue of per-app usage durations and reports each one through
 * DeviceStateReporter as an app_usage_duration state. updateWithAppMeta attaches metadata to
 * queued entries by package name. process() sends only entries that have metadata; the others get
 * a growing delay and are discarded after 50 attempts. One instance exists per process id, each
 * with its own queue.
 */
package app.policy;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.QueueDatabase;
import com.lannomex.android.bormdm.app.Util;
import app.devicestate.DeviceStateReporter;
import com.lannomex.android.bormdm.app.management.app.AppUsageDuration;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import app.queue.QueueStore;
import app.queue.QueueTask;
import com.lannomex.android.bormdm.app.scraper.AppMeta;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Sends queued app usage durations to the server via {@link DeviceStateReporter}
 */
public class AppUsageQueueProcessor implements QueueTask {

  /**
   * Keyed by process id. getInstance checks again inside the class lock, so two threads racing on
   * a new id build only one processor.
   */
  private static volatile HashMap<String, AppUsageQueueProcessor> instances = new HashMap<>();

  private final DeviceStateReporter statusSender;
  private QueueDatabase<AppUsageDuration> usageQueue;

  private AppUsageQueueProcessor(Context context, String processId) {
    this.usageQueue = new QueueStore(context).appUsageDurationQueue(processId);
    this.statusSender = DeviceManagerFactory.getInstance().createAppManager(context);
  }

  public static AppUsageQueueProcessor getInstance(Context context, String processId) {
    if (!instances.containsKey(processId)) {
      synchronized (AppUsageQueueProcessor.class) {
        if (!instances.containsKey(processId)) {
          instances.put(processId, new AppUsageQueueProcessor(context, processId));
        }
      }
    }
    return instances.get(processId);
  }

  /**
   * Returns the queue id to delete once the entry was reported. It returns -1 when the entry stays
   * queued, was already deleted here, or has no queue id.
   */
  private long processDuration(AppUsageDuration appUsageDuration) {
    AppLogger.debug("AppUsageQProcessor", "log appUsageDuration for " + appUsageDuration);

    if (appUsageDuration.getAppMeta() == null) {
      // Entries with 50 or more failures are dropped at once instead of being rescheduled; an
      // entry without a queue id is not deleted.
      if (appUsageDuration.getFailCount() >= 50) {
        AppLogger.error("AppUsageQProcessor",
            "Result Message: cannot send after 100 tries. msg: " +
                appUsageDuration);
        if (appUsageDuration.getQueueId() != null) {
          this.usageQueue.deleteItem(appUsageDuration.getQueueId());
        }
      } else {
        int failCount = appUsageDuration.getFailCount();
        AppLogger.warn("AppUsageQProcessor", "fail count was: " + failCount);
        appUsageDuration.setProcessId(PushMessage.PROCESS_ID_FAILED);
        // Linear backoff of two minutes per earlier failure, capped at thirty minutes. failCount 0
        // gives no wait, 3 gives 360000 ms, and from 15 on the wait stays at 1800000 ms.
        int backoff = 120000 * failCount;
        backoff = Math.min(backoff, 1800000);
        appUsageDuration.setWaitUntilTimestamp(new Date().getTime() + backoff);
        appUsageDuration.setFailCount(failCount + 1);
        this.usageQueue.updateItem(appUsageDuration);
        AppLogger.info("AppUsageQProcessor",
            "wait until time: " + new Date(appUsageDuration.getWaitUntilTimestamp()));
      }
    } else {
      // The entry is stamped with this process id and saved before logState, so it carries that id
      // when later passes run the Util.isOwnProcess check.
      markProcessing(appUsageDuration);
      this.statusSender.logState("app_usage_duration", appUsageDuration.getJson());

      if (appUsageDuration.getQueueId() != null) {
        return appUsageDuration.getQueueId();
      }
    }
    return -1;
  }

  private void markProcessing(AppUsageDuration appUsageDuration) {
    appUsageDuration.setProcessId(Util.getProcessId());
    this.usageQueue.updateItem(appUsageDuration);
  }

  @Override
  public int process() {
    int count = this.usageQueue.getItemCount();
    if (count != 0) {
      AppLogger.info("AppUsageQProcessor", "appUsageDurationQueue count=" + count);
    }
    AppUsageDuration appUsageDuration = this.usageQueue.peekFirst();

    List<Long> deleteIndices = new ArrayList<>();
    int processed = 0;

    // The increment advances i first and then peeks at that position, so each entry is read by its
    // index in the queue.
    for (int i = 0; (i < count && appUsageDuration != null);
         ++i, appUsageDuration = this.usageQueue.peekItemAt(i)) {

      long waitUntilTimestamp = appUsageDuration.getWaitUntilTimestamp();
      long now = new Date().getTime();
      // if waiting period is not over, skip this run
      if (waitUntilTimestamp > now) {
        double waitHint = (waitUntilTimestamp - now);
        waitHint = waitHint / 1000;
        AppLogger.verbose("AppUsageQProcessor", "wait " + waitHint + " seconds.");
        continue;
      }

      if (Util.isOwnProcess(appUsageDuration)) {
        AppLogger.verbose("AppUsageQProcessor", "already being processed, appUsageDuration=" + appUsageDuration);
        continue;
      }

      // Counts every entry handed to processDuration, including ones that were only rescheduled or
      // dropped, not just those sent.
      ++processed;
      long indexToBeDeleted = processDuration(appUsageDuration);
      if (indexToBeDeleted != -1) {
        deleteIndices.add(indexToBeDeleted);
      }
    }
    // Deletion waits until the scan ends, so the index-based peeks above are not shifted while the
    // loop is running.
    for (Long index : deleteIndices) {
      this.usageQueue.deleteItem(index);
    }
    return processed;
  }

  public void enqueueDuration(AppUsageDuration item) {
    AppLogger.debug("AppUsageQProcessor", "app usages to be queued=" + item);
    this.usageQueue.pushItem(item);
  }

  /**
   * Attaches the same AppMeta to every queued entry for the package, which lets process() send
   * them on its next run. packageName must be non-null because equals is called on it.
   */
  public void updateWithAppMeta(String packageName, AppMeta appMeta) {
    int count = this.usageQueue.getItemCount();
    if (count != 0) {
      AppLogger.info("AppUsageQProcessor", "updateWithAppMeta count=" + count);
    }
    AppUsageDuration appUsageDuration = this.usageQueue.peekFirst();
    for (int i = 0; (i < count && appUsageDuration != null);
         ++i, appUsageDuration = this.usageQueue.peekItemAt(i)) {
      if (packageName.equals(appUsageDuration.getPackageName())) {
        appUsageDuration.setAppMeta(appMeta);
        this.usageQueue.updateItem(appUsageDuration);
      }
    }
  }

  @Override
  public boolean requiresConnection() {
    return false;
  }
}
