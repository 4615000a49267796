package app.devicestate;

import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.QueueDatabase;
import com.lannomex.android.bormdm.app.filesend.FileSender;
import com.lannomex.android.bormdm.app.management.filesending.QueueFile;

import java.io.File;

import app.queue.QueueStore;
import broadcast.IntentBroadcaster;
import filesend.FileSendApi;
import filesend.FileSendCallback;
import retrofit.mime.TypedFile;

/**
 * Uploads one packed debug log (the collect debug logs command) to the server's /debuglogs,
 * asynchronously. The outcome ("success", "wait" or "fail") is broadcast with the given intent
 * under the given extra key, and the queue entry is removed once the server has it.
 */
public class LogUploadTask implements FileSender {
    private final Intent resultIntent;
    private final String resultExtraKey;

    public LogUploadTask(Intent resultIntent, String resultExtraKey) {
        this.resultIntent = resultIntent;
        this.resultExtraKey = resultExtraKey;
    }

    @Override
    public void sendFile(Context context, FileSendApi api, QueueFile file) {
        AndroidHelper helper = new AndroidHelper(context);
        String userName = file.getUserName();
        String uploadUserName = userName == null || userName.isEmpty() ? "no-user" : userName;
        TypedFile body = new TypedFile("application/octet-stream", new File(file.getFilePath()));
        QueueDatabase<QueueFile> queue = new QueueStore(context).debugLogQueue();
        FileSendCallback callback = new FileSendCallback(queue, file, new Intent(resultIntent), resultExtraKey,
                new IntentBroadcaster(context));
        api.uploadDebugLogs(uploadUserName, helper.getDeviceSerial(), helper.getTimezoneOffsetMinutes(), body, callback);
    }
}
