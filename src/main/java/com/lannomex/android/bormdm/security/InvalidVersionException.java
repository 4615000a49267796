/*
 * A checked exception whose only content is the message supplied by the caller.
 */
package com.lannomex.android.bormdm.security;

public class InvalidVersionException extends Exception {
    public InvalidVersionException(String message) {
        super(message);
    }
}
