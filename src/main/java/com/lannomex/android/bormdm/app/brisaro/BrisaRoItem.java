package com.lannomex.android.bormdm.app.brisaro;

import com.google.gson.Gson;
import com.lannomex.android.bormdm.app.queue.QueueItem;
import com.lannomex.android.bormdm.app.textmessage.TextMessageRequest;

import java.io.File;
import java.util.Date;

import retrofit.mime.TypedFile;

/**
 * One entry of the basic MDM queue: an emergency message, a location to send or update, a text
 * message or an attachment, waiting to be sent when the connection is back. The payload is kept
 * as JSON and read back with {@link #getDataAsObject(Class)}.
 */
public class BrisaRoItem implements QueueItem {
    private static final long serialVersionUID = 1L;

    public enum Type {
        TEXT_MESSAGE_EMERGENCY, SEND_LOCATION, UPDATE_LOCATION, TEXT_MESSAGE_GENERIC, TEXT_MESSAGE_ATTACHMENT
    }

    /** A queued text message: its request, the local message id and the attachment path. */
    public static class TextData {
        private final TextMessageRequest request;
        private final long id;
        private final String text;

        public TextData(TextMessageRequest request, long id, String text) {
            this.request = request;
            this.id = id;
            this.text = text;
        }

        public TextMessageRequest getRequest() {
            return request;
        }

        public long getId() {
            return id;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * A queued attachment. The accessors keep the names their callers use; what each holds:
     * id = recipient user name, size = date sent, mimeType = sender user name, caption = the
     * uuid, timestamp = local message id, urgent = a quick photo (its file is deleted once sent).
     * The file is kept as path and content type, since a TypedFile is not stored as JSON.
     */
    public static class AttachmentData {
        private final String id;
        private final long size;
        private final String filePath;
        private final String fileType;
        private final String mimeType;
        private final String caption;
        private final boolean encrypted;
        private final long timestamp;
        private final boolean urgent;

        public AttachmentData(String id, long size, TypedFile file, String mimeType, String caption,
                              boolean encrypted, long timestamp, boolean urgent) {
            this.id = id;
            this.size = size;
            this.filePath = file.file().getAbsolutePath();
            this.fileType = file.mimeType();
            this.mimeType = mimeType;
            this.caption = caption;
            this.encrypted = encrypted;
            this.timestamp = timestamp;
            this.urgent = urgent;
        }

        public String getId() {
            return id;
        }

        public long getSize() {
            return size;
        }

        public TypedFile getFile() {
            return new TypedFile(fileType, new File(filePath));
        }

        public String getMimeType() {
            return mimeType;
        }

        public String getCaption() {
            return caption;
        }

        public boolean isEncrypted() {
            return encrypted;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public boolean isUrgent() {
            return urgent;
        }
    }

    private final Type type;
    private final String data;
    private final long creationTimestamp;
    private Integer processId;
    private transient Long queueId;

    private BrisaRoItem(Type type, Object data) {
        this.type = type;
        this.data = new Gson().toJson(data);
        this.creationTimestamp = new Date().getTime();
    }

    public BrisaRoItem(BrisaRoMessageRequest message) {
        this(Type.TEXT_MESSAGE_EMERGENCY, message);
    }

    public BrisaRoItem(InstantLocationRequest request) {
        this(Type.SEND_LOCATION, request);
    }

    public BrisaRoItem(InstantLocationRequest request, Type type) {
        this(type, (Object) request);
    }

    public BrisaRoItem(TextData data) {
        this(Type.TEXT_MESSAGE_GENERIC, data);
    }

    public BrisaRoItem(AttachmentData data) {
        this(Type.TEXT_MESSAGE_ATTACHMENT, data);
    }

    public Type getType() {
        return type;
    }

    public <T> T getDataAsObject(Class<T> dataClass) {
        return new Gson().fromJson(data, dataClass);
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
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

    /** The queue processor marks items with a plain int (-1 frees an item for the next pass). */
    public void setProcessId(int processId) {
        this.processId = processId;
    }

    @Override
    public String toString() {
        return "{type=" + type + ", created=" + creationTimestamp + ", queueId=" + queueId + ", data=" + data + '}';
    }
}
