/*
 * Checked exception with a message only; Policy logs and skips any feature whose parsing throws
 * it.
 */
package com.lannomex.android.bormdm.app.policy;

public class InvalidFeatureException extends Exception {
    public InvalidFeatureException(String s) {
        super(s);
    }
}
