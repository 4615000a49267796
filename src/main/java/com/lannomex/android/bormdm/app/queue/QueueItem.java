package com.lannomex.android.bormdm.app.queue;

import java.io.Serializable;

/**
 * An item kept in a {@link com.lannomex.android.bormdm.app.QueueDatabase}. Items are stored with
 * Java serialization; the queue id is the row id, given back by the database on every read, and
 * the process id marks the process that is currently sending the item.
 */
public interface QueueItem extends Serializable {

    Long getQueueId();

    void setQueueId(Long queueId);

    Integer getProcessId();

    void setProcessId(Integer processId);
}
