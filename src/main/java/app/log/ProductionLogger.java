/*
 * Backend that keeps warnings and errors, with or without a throwable, and writes them to logcat
 * after BaseLogger.format. Info and debug calls are dropped before any formatting. It differs from
 * WarningLogger only in dropping info as well.
 */
package app.log;

import android.util.Log;

final class ProductionLogger extends BaseLogger {
    @Override
    public void warn(String tag, String message, Object... objects) {
        Log.w(tag, format(message, objects));
    }

    @Override
    public void info(String tag, String message, Object... objects) {
        //NO-OP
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
        //NO-OP
    }

    @Override
    public void error(String tag, String message, Object... objects) {
        Log.e(tag, format(message, objects));
    }
}
