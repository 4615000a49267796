/*
 * Describes an app install or update event, a package name plus event data, that also serves as a
 * QueueItem. Alongside the fixed event it keeps mutable queue-facing state: a queue id, a process
 * id, a wait-until timestamp and a failure count, each changed only through its setter.
 */
package com.lannomex.android.bormdm.app.enrollment;

import com.lannomex.android.bormdm.app.BaseRequest;
import com.lannomex.android.bormdm.app.queue.QueueItem;

public class AppInstalledUpdatedRequest extends BaseRequest implements QueueItem {
    private final String packageName;
    private final String eventData;

    /**
     * Marked transient, so Java serialization leaves it out; it stays null until setQueueId is
     * called.
     */
    private transient Long queueId;
    private Integer processId;

    private long waitUntilTimestamp;
    private int failCount;

    public AppInstalledUpdatedRequest(String packageName, String eventData) {
        // Starts at zero, as failCount does by field default, until setWaitUntilTimestamp changes
        // it.
        this.waitUntilTimestamp = 0;

        this.packageName = packageName;
        this.eventData = eventData;
    }

    public int getFailCount() {
        return this.failCount;
    }

    public String getPackageName() {
        return this.packageName;
    }

    @Override
    public Integer getProcessId() {
        return this.processId;
    }

    @Override
    public Long getQueueId() {
        return this.queueId;
    }

    public long getWaitUntilTimestamp() {
        return this.waitUntilTimestamp;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    @Override
    public void setProcessId(Integer processId) {
        this.processId = processId;
    }

    @Override
    public void setQueueId(Long queueId) {
        this.queueId = queueId;
    }

    public void setWaitUntilTimestamp(long waitUntilTimestamp) {
        this.waitUntilTimestamp = waitUntilTimestamp;
    }

}
