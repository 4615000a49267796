/*
 * Holds one contact's identity (account pk, user name, display name, type) plus device and
 * public-key fields. It serves as an item in the queue-backed contact store, exposing queue and
 * process ids and a JSON form of itself.
 */
package com.lannomex.android.bormdm.app.contacts;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.queue.QueueItem;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact implements QueueItem {

    private static final long serialVersionUID = 1L;
    private static final String TAG = "Contact";
    private String type;
    /**
     * Stays -1 when the contact is built with the constructor that takes no account id.
     */
    private int pk = -1;
    /**
     * Transient, so the queue id is not written when the contact is serialized. It is only set
     * through setQueueId.
     */
    private transient Long queueId;
    private Integer processId;
    private final String userName;
    private final String displayName;
    /**
     * No constructor or setter in this class assigns it.
     */
    private String publicKey;
    private final String deviceUDID;
    private final String deviceName;

    public Contact(int accountId, String userName, String displayName, String type) {
        this.pk = accountId;
        this.userName = userName;
        this.displayName = displayName;
        this.type = type;
        // Both constructors leave the device fields null.
        deviceUDID = null;
        deviceName = null;
    }

    public Contact(String userName, String displayName, String type) {
        this.userName = userName;
        this.displayName = displayName;
        this.type = type;
        deviceUDID = null;
        deviceName = null;
    }

    public String getDeviceUDID() {
        return deviceUDID;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public Integer getProcessId() {
        return processId;
    }

    public String getPublicKey() {
        return publicKey;
    }

    @Override
    public Long getQueueId() {
        return queueId;
    }

    public String getType() {
        return type;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public void setProcessId(Integer processId) {
        this.processId = processId;
    }

    @Override
    public void setQueueId(Long queueId) {
        this.queueId = queueId;
    }

    @Override
    public String toString() {
        // Null fields print as the text null; for example a contact without device data or key
        // gives u1:User:null:null:null.
        return userName + ":" + displayName + ":" + deviceUDID + ":" + deviceName + ":" + publicKey;
    }

    /**
     * Android's org.json removes a key when its value is null, so null fields such as deviceUdid,
     * deviceName or public_key produce no entry in the object.
     */
    public JSONObject getOwnJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("pk", pk);
            obj.put("name", userName);
            obj.put("display_name", displayName);
            obj.put("public_key", publicKey);
            obj.put("type", type);
            obj.put("deviceUdid", deviceUDID);
            obj.put("deviceName", deviceName);
        } catch (JSONException e) {
            // The error is only logged, and the partly filled object is still returned.
            AppLogger.i(TAG, "JSONException in getOwnJson");
        }
        return obj;
    }
}
