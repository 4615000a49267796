package filesend;

import android.content.Context;

import com.lannomex.android.bormdm.app.management.filesending.QueueFile;

/**
 * Sends file to the server.
 */
public interface FileSender {
    /**
     * Sends one queued file; api is built from the current server URL.
     */
    void sendFile(Context context, FileSendApi api, QueueFile item);
}
