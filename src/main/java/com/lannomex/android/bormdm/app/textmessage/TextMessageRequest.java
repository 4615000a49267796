/*
 * Immutable value for one outgoing text message: recipient and sender user names, sender device
 * id, send time, content, meta, an optional uuid and a target device id. encrypted records whether
 * content and meta were encrypted before the request was built.
 */
package com.lannomex.android.bormdm.app.textmessage;

import com.lannomex.android.bormdm.app.BaseRequest;

public class TextMessageRequest extends BaseRequest {
    private final long dateSent;
    private final String toUserName;
    private final String content;
    private final String fromUserName;
    private final String fromUDID;
    private final boolean encrypted;
    private final String meta;
    private final String uuid;
    private final String deviceUDID;

    public TextMessageRequest(String toUserName, long dateSent, String content, String fromUserName,
                              String fromUDID, boolean encrypted, String meta, String uuid) {
        // Delegates to the full constructor with deviceUDID set to null, for callers that do not
        // target a specific device.
        this(toUserName,dateSent,content,fromUserName,fromUDID, encrypted, meta, uuid, null);
    }

    public TextMessageRequest(String toUserName, long dateSent, String content, String fromUserName,
                              String fromUDID, boolean encrypted, String meta, String uuid, String deviceUDID) {
        this.toUserName = toUserName;
        this.dateSent = dateSent;
        this.content = content;
        this.fromUserName = fromUserName;
        this.fromUDID = fromUDID;
        this.encrypted = encrypted;
        this.meta = meta;
        this.uuid = uuid;
        // fromUDID and deviceUDID are stored but have no getters in this class.
        this.deviceUDID = deviceUDID;
    }

    public String getContent() {
        return content;
    }

    public long getDateSent() {
        return dateSent;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public String getMeta() {
        return meta;
    }

    public String getToUserName() {
        return toUserName;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isEncrypted() {
        return encrypted;
    }
}
