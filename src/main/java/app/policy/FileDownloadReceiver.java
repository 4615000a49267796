/*
 * Waits for a download-completion broadcast and acts only on the download whose id was set through
 * setDownloadId. It then unregisters itself and reads that download's row from DownloadManager. A
 * successful download passes its local file path to onFileDownloaded, and anything else calls
 * onDownloadFailed. Callers set the id and register the receiver, and subclasses supply both
 * callbacks.
 */
package app.policy;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.Util;

/**
 * A broadcast receiver that waits for one DownloadManager download to complete.
 */
public abstract class FileDownloadReceiver extends BroadcastReceiver {

    /**
     * This is 0 until setDownloadId is called, so it should be set before the receiver is
     * registered.
     */
    private long downloadId;
    private DownloadManager downloadManager;

    public FileDownloadReceiver(Context context) {
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        if (id != downloadId) {
            AppLogger.info("GenericFileDownloadRcvr", "Ignoring unrelated download " + id);
            return;
        }

        try {
            // Unregistering first keeps later completion broadcasts from reaching this instance;
            // if it was already unregistered, only a warning is logged.
            context.getApplicationContext().unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            // the receiver has already been unregistered
            AppLogger.warn("GenericFileDownloadRcvr", "Receiver is not registered.");
        }

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor c = downloadManager.query(query);
        // A missing row means the download no longer exists, which is treated as a failure.
        if (!c.moveToFirst()) {
            AppLogger.error("GenericFileDownloadRcvr",
                    "Empty row");
            c.close();
            onDownloadFailed();
            return;
        }

        int status = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
        // Any status other than successful, such as failed or still pending, takes the failure
        // path and shows a toast.
        if (DownloadManager.STATUS_SUCCESSFUL != c.getInt(status)) {
            AppLogger.error("GenericFileDownloadRcvr",
                    "Download Failed, status code: " + c.getInt(status));
            AppLogger.error("GenericFileDownloadRcvr",
                    "Download Failed, reason: " + c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));
            Util.showToast(context,"Download Failed, status code: " + c.getInt(status));
            c.close();

            onDownloadFailed();
            return;
        }

        String filePathUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        c.close();

        filePathUri = Uri.parse(filePathUri).getPath();
        AppLogger.debug("GenericFileDownloadRcvr", "onReceive: filePath=" + filePathUri);

        onFileDownloaded(filePathUri);
    }

    public abstract void onFileDownloaded(String filePath);

    public abstract void onDownloadFailed();

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }
}
