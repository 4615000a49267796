package com.lannomex.android.bormdm.app.pushmessage.result;

/**
 * Thrown when a push result cannot be built, e.g. without the id of the message it answers.
 */
public class InvalidPushResultException extends Exception {

    public InvalidPushResultException(String message) {
        super(message);
    }
}
