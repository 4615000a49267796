/*
 * Backend whose six methods ignore their input: no format string is parsed and nothing reaches
 * logcat. It can be used wherever a LoggerBackend is needed but no output is wanted.
 */
package app.log;

final class NoOpLogger implements LoggerBackend {
    @Override
    public void warn(String tag, String message, Object... objects) {
        //NO-OP
    }

    @Override
    public void info(String tag, String message, Object... objects) {
        //NO-OP
    }

    @Override
    public void errorWithThrowable(Throwable e, String tag, String message, Object... objects) {
        //NO-OP
    }

    @Override
    public void warnWithThrowable(Throwable e, String tag, String message, Object... objects) {
        //NO-OP
    }

    @Override
    public void debug(String tag, String message, Object... objects) {
        //NO-OP
    }

    @Override
    public void error(String tag, String message, Object... objects) {
        //NO-OP
    }
}
