package com.lannomex.android.bormdm.app;

import android.content.Context;

import com.lannomex.android.bormdm.app.queue.QueueItem;

/**
 * A {@link QueueDatabase} of items that are sent to the server one by one and deleted once the
 * server has taken them (violation alarms).
 */
public class LogQueue<T extends QueueItem> extends QueueDatabase<T> {

    public LogQueue(Context context, String queueName) {
        super(context, queueName);
    }
}
