/*
 * Holds one app's usage duration, keyed by package name, with optional scraped metadata, as an
 * item a queue can store and retry. getJson merges the metadata's fields and the duration into one
 * JSON object, while the queue id, process id, fail count and wait timestamp hold the item's queue
 * bookkeeping.
 */
package com.lannomex.android.bormdm.app.management.app;

import com.lannomex.android.bormdm.app.queue.QueueItem;
import com.lannomex.android.bormdm.app.scraper.AppMeta;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUsageDuration implements QueueItem {
    private String packageName;
    private long duration;
    private AppMeta appMeta;
    /**
     * Nothing in this class reads it; it starts at 0 and changes only through
     * setWaitUntilTimestamp.
     */
    private long waitUntilTimestamp = 0;

    // QueueItem
    private transient Long queueId;

    public long getWaitUntilTimestamp() {
        return waitUntilTimestamp;
    }

    public void setWaitUntilTimestamp(long timestamp) {
        this.waitUntilTimestamp = timestamp;
    }

    private Integer processId;
    private int failCount;

    public AppMeta getAppMeta() {
        return appMeta;
    }

    public void setAppMeta(AppMeta appMeta) {
        this.appMeta = appMeta;
    }

    public AppUsageDuration(String packageName, long duration, AppMeta appMeta) {
        this.packageName = packageName;
        this.duration = duration;
        this.appMeta = appMeta;
    }

    public JSONObject getJson() {
        JSONObject jsonObject = new JSONObject();
        // With no metadata the result is an empty object, so the duration is never sent on its
        // own.
        if (this.appMeta != null) {
            try {
                // Gson writes the metadata as a JSON string and org.json parses it back, so the
                // metadata's fields become top-level keys beside duration; if that parse fails, an
                // empty object is returned.
                String s = new Gson().toJson(appMeta);
                jsonObject = new JSONObject(s);
            } catch (JSONException e) {
                return jsonObject;
            }
            try {
                // A metadata field that is also named duration would be replaced here by this
                // value.
                jsonObject.put("duration", duration);
            } catch (JSONException e) {
            }
        }
        return jsonObject;
    }

    public AppUsageDuration(String packageName, long duration) {
        this(packageName, duration, null);
    }

    public String getPackageName() {
        return packageName;
    }

    public long getDuration() {
        return duration;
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
        // Only package name and duration are printed, e.g. {packageName='a.b', duration=42};
        // metadata and queue fields are left out.
        final StringBuilder sb = new StringBuilder("{");
        sb.append("packageName='").append(packageName).append('\'');
        sb.append(", duration=").append(duration);
        sb.append('}');
        return sb.toString();
    }
}
