/*
 * Checked exception Policy throws when a policy type or priority fails validation.
 */
package com.lannomex.android.bormdm.app.policy;

public class InvalidPolicyException extends Exception {
    public InvalidPolicyException(String message) {
        super(message);
    }
}
