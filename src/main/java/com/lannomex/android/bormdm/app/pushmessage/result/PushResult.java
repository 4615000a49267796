package com.lannomex.android.bormdm.app.pushmessage.result;

import com.google.gson.Gson;
import com.lannomex.android.bormdm.app.queue.QueueItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The result of one push message, queued until the server takes it. The id names the message it
 * answers (it is also the path of the request); Gson writes type and data as the request body.
 * The data is kept as plain maps and lists so the result stays serializable in the queue.
 */
public class PushResult implements QueueItem {
    private static final long serialVersionUID = 1L;

    private final String messageId;
    private final String type;
    private final HashMap<String, Object> data;

    private transient Long queueId;
    private Integer processId;
    private int failCount;
    private long waitUntilTimestamp;

    /**
     * A null or empty message id is refused, since the server could not match the result to its
     * message. The type may be null: a message without a type is answered with "type cannot be
     * null." (PushMessageManager.rejectNullType).
     */
    public PushResult(String messageId, String type, JSONObject data) throws InvalidPushResultException {
        if (messageId == null || messageId.isEmpty()) {
            throw new InvalidPushResultException("Invalid message id: " + messageId);
        }
        this.messageId = messageId;
        this.type = type;
        try {
            this.data = data != null ? toMap(data) : null;
        } catch (JSONException e) {
            throw new InvalidPushResultException("Invalid data: " + e.getMessage());
        }
    }

    private static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toPlain(object.get(key)));
        }
        return map;
    }

    private static Object toPlain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toPlain(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getType() {
        return type;
    }

    /**
     * A new JSONObject on each call; null when the result carries no data.
     */
    public JSONObject getData() {
        return data != null ? new JSONObject((Map<?, ?>) data) : null;
    }

    @Override
    public Long getQueueId() {
        return queueId;
    }

    @Override
    public void setQueueId(Long queueId) {
        this.queueId = queueId;
    }

    @Override
    public Integer getProcessId() {
        return processId;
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

    public long getWaitUntilTimestamp() {
        return waitUntilTimestamp;
    }

    public void setWaitUntilTimestamp(long waitUntilTimestamp) {
        this.waitUntilTimestamp = waitUntilTimestamp;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
