/*
 * Static entry point that forwards each log call to one LoggerBackend chosen by
 * LoggerFactory.create when the class is initialised. With the current factory that backend is
 * WarningLogger, so debug calls are dropped.
 */
package app.log;

public final class Logger2 {

    /**
     * Only reported by isEnabled; the forwarding methods do not consult it.
     */
    private static boolean enabled = false;

    private static LoggerBackend backend = LoggerFactory.create();

    public static boolean isEnabled() {
        return enabled;
    }

    public static void warn(String tag, String message, Object... args) {
        backend.warn(tag, message, args);
    }

    public static void info(String tag, String message, Object... args) {
        backend.info(tag, message, args);
    }

    public static void errorWithThrowable(Throwable e, String tag, String message, Object... args) {
        backend.errorWithThrowable(e, tag, message, args);
    }

    public static void warnWithThrowable(Throwable e, String tag, String message, Object... args) {
        backend.warnWithThrowable(e, tag, message, args);
    }

    public static void debug(String tag, String message, Object... args) {
        backend.debug(tag, message, args);
    }

    public static void error(String tag, String message, Object... args) {
        backend.error(tag, message, args);
    }
}
