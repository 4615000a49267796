/*
 * Shared formatting for backends: String.format runs only when arguments are given.
 */
package app.log;

abstract class BaseLogger implements LoggerBackend {

    protected String format(String message, Object... objects) {
        if (objects.length == 0)
            return message;
        return String.format(message, objects);
    }
}
