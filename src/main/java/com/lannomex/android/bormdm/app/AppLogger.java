package com.lannomex.android.bormdm.app;

import android.content.Context;
import android.util.Log;

import app.devicestate.DebugLogWriter;
import app.devicestate.LogWriter;

/**
 * The agent's log. Every line goes to logcat; once {@link #init(Context)} has run, lines of info
 * level and above are also written to the agent's log files ({@link LogWriter}, uploaded to the
 * server), and lines at or above the debug log level that the policy sets ({@link #setLogLevel})
 * to the debug log ({@link DebugLogWriter}). Levels: 10 debug, 20 info, 30 warning, 40 error.
 */
public class AppLogger {
    static final int VERBOSE = 5;
    static final int DEBUG = 10;
    static final int INFO = 20;
    static final int WARN = 30;
    static final int ERROR = 40;
    private static final int DEFAULT_DEBUG_LOG_LEVEL = 40;

    private static volatile Context context;
    private static volatile int debugLogLevel = DEFAULT_DEBUG_LOG_LEVEL;
    /** Set while a line is being written, so that the writers' own log calls go to logcat only. */
    private static final ThreadLocal<Boolean> writing = new ThreadLocal<>();

    protected AppLogger() {
    }

    public static void init(Context context) {
        AppLogger.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Sets the debug log level; null restores the default. */
    public static void setLogLevel(Integer level) {
        debugLogLevel = level == null ? DEFAULT_DEBUG_LOG_LEVEL : level;
    }

    private static void write(int level, String tag, String message, Throwable throwable) {
        String text = throwable == null ? message : message + '\n' + Log.getStackTraceString(throwable);
        int priority = level >= ERROR ? Log.ERROR : level >= WARN ? Log.WARN : level >= INFO ? Log.INFO
                : level >= DEBUG ? Log.DEBUG : Log.VERBOSE;
        Log.println(priority, tag, text);
        Context appContext = context;
        if (appContext == null || Boolean.TRUE.equals(writing.get())) {
            return;
        }
        writing.set(true);
        try {
            String line = "VDIWE".charAt(priority - Log.VERBOSE) + "/" + tag + ": " + text;
            if (level >= INFO) {
                LogWriter.getInstance(appContext).write(line);
            }
            if (level >= debugLogLevel) {
                DebugLogWriter.getInstance(appContext).write(line);
            }
        } catch (RuntimeException e) {
            Log.e("AppLogger", "Cannot write the log", e);
        } finally {
            writing.set(false);
        }
    }

    public static void v(String tag, String message) { write(VERBOSE, tag, message, null); }
    public static void verbose(String tag, String message) { write(VERBOSE, tag, message, null); }
    public static void logVerboseException(String tag, String message, Throwable e) { write(VERBOSE, tag, message, e); }

    public static void d(String tag, String message) { write(DEBUG, tag, message, null); }
    public static void debug(String tag, String message) { write(DEBUG, tag, message, null); }
    public static void logDebug(String tag, String message) { write(DEBUG, tag, message, null); }

    public static void i(String tag, String message) { write(INFO, tag, message, null); }
    public static void info(String tag, String message) { write(INFO, tag, message, null); }
    public static void log(String tag, String message) { write(INFO, tag, message, null); }
    public static void logInfo(String tag, String message) { write(INFO, tag, message, null); }
    public static void logMessage(String tag, String message) { write(INFO, tag, message, null); }
    public static void notice(String tag, String message) { write(INFO, tag, message, null); }
    public static void logNotice(String tag, String message) { write(INFO, tag, message, null); }

    public static void w(String tag, String message) { write(WARN, tag, message, null); }
    public static void warn(String tag, String message) { write(WARN, tag, message, null); }
    public static void warning(String tag, String message) { write(WARN, tag, message, null); }
    public static void logWarning(String tag, String message) { write(WARN, tag, message, null); }
    public static void securityWarning(String tag, String message) { write(WARN, tag, message, null); }
    public static void warn(String tag, String message, Throwable e) { write(WARN, tag, message, e); }
    public static void warnWithCause(String tag, String message, Throwable e) { write(WARN, tag, message, e); }
    public static void warnWithException(String tag, String message, Throwable e) { write(WARN, tag, message, e); }
    public static void warnWithThrowable(String tag, String message, Throwable e) { write(WARN, tag, message, e); }
    public static void warnTrace(String tag, String message, Throwable e) { write(WARN, tag, message, e); }
    public static void logWarningException(String tag, String message, Throwable e) { write(WARN, tag, message, e); }

    public static void e(String tag, String message) { write(ERROR, tag, message, null); }
    public static void error(String tag, String message) { write(ERROR, tag, message, null); }
    public static void failure(String tag, String message) { write(ERROR, tag, message, null); }
    public static void severe(String tag, String message) { write(ERROR, tag, message, null); }
    public static void logError(String tag, String message) { write(ERROR, tag, message, null); }
    public static void logSecurityError(String tag, String message) { write(ERROR, tag, message, null); }
    public static void e(String tag, String message, Throwable e) { write(ERROR, tag, message, e); }
    public static void error(String tag, String message, Throwable e) { write(ERROR, tag, message, e); }
    public static void caughtException(String tag, String message, Throwable e) { write(ERROR, tag, message, e); }
    public static void errorTrace(String tag, String message, Throwable e) { write(ERROR, tag, message, e); }
    public static void errorWithCause(String tag, String message, Throwable e) { write(ERROR, tag, message, e); }
    public static void errorWithException(String tag, String message, Throwable e) { write(ERROR, tag, message, e); }
    public static void errorWithThrowable(String tag, String message, Throwable e) { write(ERROR, tag, message, e); }
    public static void exception(String tag, String message, Throwable e) { write(ERROR, tag, message, e); }
    public static void exceptionWithStack(String tag, String message, Throwable e) { write(ERROR, tag, message, e); }
    public static void logError(String tag, String message, Throwable e) { write(ERROR, tag, message, e); }
    public static void logErrorException(String tag, String message, Throwable e) { write(ERROR, tag, message, e); }
    public static void logException(String tag, String message, Throwable e) { write(ERROR, tag, message, e); }
    public static void logThrowable(String tag, String message, Throwable e) { write(ERROR, tag, message, e); }
}
