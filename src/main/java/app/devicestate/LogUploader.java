/*
 * Uploads one queued log file through FileSendApi and reports the outcome to a FileSendCallback
 * built for the user's log queue. sendFile builds an octet-stream body from the file path, reads
 * the device serial and the timezone offset in minutes, and passes them to performUpload.
 * performUpload calls uploadDeviceLogs synchronously, records the last connection time on success,
 * and calls success or failure. A static flag marks an upload in progress so LogSendTask can hold
 * off trimming its queue.
 */
package app.devicestate;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.QueueDatabase;
import com.lannomex.android.bormdm.app.RestResult;
import filesend.FileSendApi;
import filesend.FileSendCallback;
import com.lannomex.android.bormdm.app.filesend.FileSender;
import com.lannomex.android.bormdm.app.management.filesending.QueueFile;
import app.queue.QueueStore;

import java.io.File;

import retrofit.RetrofitError;
import retrofit.mime.TypedFile;

public class LogUploader implements FileSender {
    /**
     * The flag is static so LogSendTask can query it without an instance; it is true only while
     * uploadDeviceLogs and the success bookkeeping run.
     */
    private static boolean uploading = false;

    private FileSendCallback callback;
    private PrefManager prefs;

    private void performUpload(Context context, FileSendApi fileSendApi, String userName, String deviceSerial, TypedFile body, FileSendCallback callback, int timezoneOffset) {
        try {
            uploading = true;
            RestResult result = fileSendApi.uploadDeviceLogs(userName, deviceSerial, timezoneOffset, body);
            if (prefs == null)
                prefs = new PrefManager(context);
            prefs.setLastConnectionTime(System.currentTimeMillis());
            callback.success(result, null);

        } catch (RetrofitError e) {
            callback.failure(e);

        } finally {
            uploading = false;
        }
    }

    @Override
    public void sendFile(Context context, FileSendApi fileSendApi, QueueFile file) {
        File f = new File(file.getFilePath());
        TypedFile body = new TypedFile("application/octet-stream", f);

        AndroidHelper helper = new AndroidHelper(context);
        String userName = file.getUserName();

        String uploadUserName = userName;
        // "no-user" replaces an empty name only in the request; the queue lookup below still uses
        // the original empty name.
        if(userName.equals("")) uploadUserName = "no-user";
        String deviceSerial = helper.getDeviceSerial();
        int timezoneOffset = helper.getTimezoneOffsetMinutes();

        QueueDatabase<QueueFile> queue = new QueueStore(context).logFileQueue(userName);
        if (callback == null)
            callback = new FileSendCallback(queue, file);

        performUpload(context, fileSendApi, uploadUserName, deviceSerial, body, callback, timezoneOffset);
        // The callback is cleared after each call so the next sendFile builds one bound to its own
        // file.
        callback = null;
    }

    public static boolean isUploading() {
        return uploading;
    }
}
