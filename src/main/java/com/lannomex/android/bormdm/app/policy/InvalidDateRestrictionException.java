/*
 * Checked exception carrying only a caller-supplied message, passed to Exception.
 */
package com.lannomex.android.bormdm.app.policy;

public class InvalidDateRestrictionException extends Exception {

    public InvalidDateRestrictionException(String message) {
        super(message);
    }
}
