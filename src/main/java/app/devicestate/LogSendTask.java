/*
 * Packs log files from a directory into a timestamped zip on a background thread and adds that zip
 * to an upload queue. The constructor picks the queue, the file-name prefix and a file limit from
 * the mode: 111 gives the user's log queue, "lcbor." files and a limit of 50, and any other mode
 * gives the debug log queue, "lcdebug." files and 11. run zips the matching files. Only if the zip
 * opens as a valid archive are the collected source files deleted and the zip queued, after which
 * the queue is trimmed and the listener, if any, is told.
 */
package app.devicestate;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.FileUtils;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.QueueDatabase;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.filesending.QueueFile;
import app.queue.QueueStore;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

public class LogSendTask implements Runnable {

    /**
     * onComplete runs on the worker thread after any run that didn't throw, even when no zip was
     * produced or it was discarded as invalid.
     */
    public interface Listener {

        void onComplete();
    }

    private final File logDir;
    private final FileUtils collector;
    private final String filePrefix;
    private final String deviceId;

    private QueueDatabase<QueueFile> queue;
    private int maxFiles;

    private Listener listener;

    public LogSendTask(Context context, File logDir, int mode) {
        PrefManager prefs = new PrefManager(context);
        this.logDir = logDir;
        // mode 111 uses the user's log file queue, any other mode the debug log queue
        if (mode == 111) {
            queue = new QueueStore(context).logFileQueue(prefs.getUserName());
            maxFiles = 50;
        } else {
            queue = new QueueStore(context).debugLogQueue();
            maxFiles = 11;
        }
        this.collector = new FileUtils();
        this.filePrefix = (mode == 111) ? "lcbor." : "lcdebug.";
        // The user name is stored in each QueueFile, and LogUploader reads it back to choose the
        // queue and the upload user.
        this.deviceId = prefs.getUserName();
    }

    private void trimQueue() {
        // The cap is 50 in both modes and does not depend on maxFiles. The oldest entries are
        // popped and their files deleted, but the loop stops as soon as an upload is in progress,
        // so the queue can stay above 50 until a later enqueue trims it.
        while (queue.getItemCount() > 50) {
            if (LogUploader.isUploading())
                break;
            QueueFile file = queue.popFirst();
            file.deleteFile();
        }
    }

    /**
     * Valid means java.util.zip.ZipFile could open it; a failure while closing is only logged and
     * doesn't change the result.
     */
    private boolean isValidZip(File file) {
        boolean valid = false;
        ZipFile zip = null;

        try {
            zip = new ZipFile(file);
            valid = true;
        } catch (IOException exception) {
            valid = false;
        } finally {
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (IOException e) {
                AppLogger.error("LogSendTask", "", e);
            }
        }

        return valid;
    }

    private void queueLogs(File logPackFile, List<File> toClean) {
        // When no pack file exists, nothing is deleted or queued and the collected logs stay on
        // disk.
        if (logPackFile.exists()) {
            if (isValidZip(logPackFile)) {
                for (File f : toClean)
                    collector.deleteFile(f);
                enqueue(logPackFile);
            } else {
                // An unreadable zip is removed, but the source logs in toClean are left in place
                // for a later run.
                collector.deleteFile(logPackFile);
            }
        }
    }

    private void enqueue(File logPackFile) {
        // The queue entry holds the absolute path, the user name and the current time in
        // milliseconds.
        QueueFile fileToAdd = new QueueFile(logPackFile.getAbsolutePath(), deviceId, new Date().getTime());
        queue.pushItem(fileToAdd);
        trimQueue();
    }

    @Override
    public void run() {
        try {
            File logPackFile = new File(logDir, String.valueOf(new Date().getTime()) + ".zip");
            // This list is handed to zipFiles, and whatever it holds afterwards is deleted once
            // the zip proves valid.
            List<File> toClean = new ArrayList<>();

            collector.zipFiles(toClean, logDir, new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith(filePrefix);
                }
            }, logPackFile, maxFiles);
            queueLogs(logPackFile, toClean);

            if (listener != null)
                listener.onComplete();
        } catch (Exception e) {
            AppLogger.error("LogSendTask", "Exception", e);
            Util.reportExceptionToAcra(e, null);
        }
    }

    public void start() {
        // Each start runs run() on a new thread named "LogSendTask".
        new Thread(this, "LogSendTask").start();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
