package app.devicestate;

import android.content.Context;

import com.lannomex.android.bormdm.app.PrefManager;

/**
 * The debug log: the lines at or above the debug log level that the policy sets, in "lcdebug."
 * files beside the agent's log. The server collects them with the collect-debug-logs command.
 */
public class DebugLogWriter extends GenericLogWriter {
    private static volatile DebugLogWriter instance;

    private DebugLogWriter(Context context, int maxFileSizeKb, int maxFileCount, String userName) {
        super(context, maxFileSizeKb, maxFileCount, userName, "lcdebug");
    }

    public static DebugLogWriter getInstance(Context context) {
        if (instance == null) {
            synchronized (DebugLogWriter.class) {
                if (instance == null) {
                    PrefManager prefs = new PrefManager(context);
                    instance = new DebugLogWriter(context.getApplicationContext(), prefs.getLogRotateSize(),
                            prefs.getLogRotateNumber(), prefs.getUserName());
                }
            }
        }
        return instance;
    }

    public void write(String line) {
        synchronized (DebugLogWriter.class) {
            try {
                String time = new java.text.SimpleDateFormat("MM-dd HH:mm:ss.SSS", java.util.Locale.US)
                        .format(new java.util.Date());
                LogFiles.appendToFile(getCurrentLogFile(), time + " " + line);
            } catch (java.io.IOException e) {
                android.util.Log.e("DebugLogWriter", "IOException at write", e);
            }
        }
    }
}
