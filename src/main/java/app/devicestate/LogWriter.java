/*
 * Appends timestamped log lines to the current log file through a process-wide singleton built on
 * GenericLogWriter with the "lcbor" base name. getInstance creates the instance lazily, reading
 * the rotate size, rotate count and user name from preferences under double-checked locking on the
 * class. reset drops it and builds a new one, so changed preferences take effect. write prefixes
 * each message with a US-locale "MM-dd HH:mm:ss.SSS" stamp and the process id, then appends it
 * under the class lock unless the app is in managed mode.
 */
package app.devicestate;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogWriter extends GenericLogWriter {
    /**
     * volatile is needed for the double-checked locking so that other threads see a fully
     * constructed writer.
     */
    private static volatile LogWriter instance = null;
    /**
     * The process id is read once, when the class loads.
     */
    private static final int processId = Util.getProcessId();

    public LogWriter(Context context, int maxFileSizeKb, int rotateNumber, String userName) {
        super(context, maxFileSizeKb, rotateNumber, userName, "lcbor");
        AppLogger.info("LogWriter", "LogWriter is started: (maxFileSizeKb = " + maxFileSizeKb + ", rotateNumber= " + rotateNumber + " )");
    }

    public static LogWriter getInstance(Context context) {
        if (instance == null) {
            synchronized (LogWriter.class) {
                if (instance == null) {
                    PrefManager prefs = new PrefManager(context);
                    int maxFileSizeKb = prefs.getLogRotateSize();
                    int rotateNumber = prefs.getLogRotateNumber();
                    String userName = prefs.getUserName();
                    // The application context is used so the singleton does not keep the caller's
                    // Activity alive.
                    instance = new LogWriter(context.getApplicationContext(), maxFileSizeKb, rotateNumber, userName);
                }
            }
        }
        return instance;
    }

    private String formatPrefix() {
        String timeStamp = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        String pid = " I/FieldAgent  ( " + processId + "): ";
        return timeStamp + pid;
    }

    public static void reset(Context context) {
        synchronized (LogWriter.class) {
            // The class lock is reentrant, so calling getInstance while holding it does not
            // deadlock, and the rebuild is atomic with respect to write.
            instance = null;
            instance = getInstance(context);
        }
    }

    public void deleteAllLogs() {
        try {
            // Every directory beside the current log directory whose name starts with "logs-" is
            // deleted recursively.
            File baseLogDir = getLogDirectory().getParentFile();
            File[] children = baseLogDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith("logs-");
                }
            });

            for (File childDir : children) {
                AppLogger.info("LogWriter", "Removing log dir: " + childDir.getName());
                LogFiles.deleteRecursively(childDir);
            }
        } catch (IOException e) {
            AppLogger.error("LogWriter", "Cannot get logs directory at deleteAllLogs", e);
        }
    }

    public void write(String message) {
        // The stamp is taken before the lock is acquired, so under contention lines can land in
        // the file out of stamp order.
        String output = formatPrefix() + message;
        synchronized (LogWriter.class) {
            try {
                // In managed mode the message is dropped and no file is touched.
                if (Util.isManagedMode()) {
                    return;
                }
                File targetFile = getCurrentLogFile();
                LogFiles.appendToFile(targetFile, output);
            } catch (IOException e) {
                AppLogger.error("LogWriter", "IOException at write", e);
            }
        }
    }
}
