/*
 * Contract shared by the backends: six levels, each taking a tag, a format string and optional
 * format arguments.
 */
package app.log;

public interface LoggerBackend {

    void warn(String tag, String message, Object... args);

    void info(String tag, String message, Object... args);

    void errorWithThrowable(Throwable e, String tag, String message, Object... args);

    void warnWithThrowable(Throwable e, String tag, String message, Object... args);

    void debug(String tag, String message, Object... args);

    void error(String tag, String message, Object... args);
}
