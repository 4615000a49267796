package com.lannomex.android.bormdm.app.crypto;

/**
 * Extends Throwable, not Exception, so catch (Exception) does not catch it.
 */
public class InvalidTextMessageTypeException extends Throwable {

    // Thrown when the message type or version byte is greater than 1
    public InvalidTextMessageTypeException() {
        super();
    }
}
