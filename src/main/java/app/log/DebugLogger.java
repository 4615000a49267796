/*
 * Backend that sends every level, debug and info included, to Android logcat through
 * android.util.Log after BaseLogger.format. The throwable variants hand the exception to Log so
 * its stack trace is logged as well.
 */
package app.log;

import android.util.Log;

final class DebugLogger extends BaseLogger {
    @Override
    public void warn(String tag, String message, Object... objects) {
        Log.w(tag, format(message, objects));
    }

    @Override
    public void info(String tag, String message, Object... objects) {
        Log.i(tag, format(message, objects));
    }

    @Override
    public void errorWithThrowable(Throwable e, String tag, String message, Object... objects) {
        Log.e(tag, format(message, objects), e);
    }

    @Override
    public void warnWithThrowable(Throwable e, String tag, String message, Object... objects) {
        Log.w(tag, format(message, objects), e);
    }

    @Override
    public void debug(String tag, String message, Object... objects) {
        Log.d(tag, format(message, objects));
    }

    @Override
    public void error(String tag, String message, Object... objects) {
        Log.e(tag, format(message, objects));
    }
}
