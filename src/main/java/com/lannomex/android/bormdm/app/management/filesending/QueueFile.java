/*
 * Describes one file waiting to be sent: its path, the user it belongs to and its creation time,
 * plus queue bookkeeping in the form of queue id, process id, fail count and a wait-until
 * timestamp. deleteFile removes whatever file sits at the current path.
 */
package com.lannomex.android.bormdm.app.management.filesending;

import com.lannomex.android.bormdm.app.queue.QueueItem;

import java.io.File;

public class QueueFile implements QueueItem {
    private static final long serialVersionUID = 3L;
    public static final int UNAUTHORIZED_WAIT_MS = 5 * 60 * 1000; // 5 minutes
    public static final int MAX_SEND_TRIES = 10;
    /**
     * Not final, unlike the user name and creation time, so the path can still change after
     * queuing through setFilePath.
     */
    private String filePath;
    private final String userName;
    private final long createdAt;

    // QueueItem
    private transient Long queueId;
    private Integer processId;
    private int failCount;
    private long waitUntilTimestamp = 0;

    public long getWaitUntilTimestamp() {
        return waitUntilTimestamp;
    }

    public void setWaitUntilTimestamp(long timestamp) {
        this.waitUntilTimestamp = timestamp;
    }

    public QueueFile(String filePath, String userName, long createdAt) {
        this.filePath = filePath;
        this.userName = userName;
        this.createdAt = createdAt;
    }

    public boolean deleteFile() {
        // Uses the path held at call time; File.delete returns false rather than throwing when the
        // file is missing or cannot be removed.
        File file = new File(filePath);
        return file.delete();
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getUserName() {
        return userName;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    @Override
    public Long getQueueId() {
        return queueId;
    }

    @Override
    public Integer getProcessId() {
        return processId;
    }

    @Override
    public void setQueueId(Long queueId) {
        this.queueId = queueId;
    }

    @Override
    public void setProcessId(Integer processId) {
        this.processId = processId;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    @Override
    public String toString() {
        // Example: path /a/b.txt and user u give "/a/b.txt ( +u+ )".
        return this.filePath + " ( +" + userName + "+ )";
    }
}
