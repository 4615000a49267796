/*
 * Checked exception LocationRestriction throws when latitude, longitude or distance is out of
 * range.
 */
package com.lannomex.android.bormdm.app.policy;

public class InvalidLocationRestrictionException extends Exception {
    public InvalidLocationRestrictionException(String s) {
        super(s);
    }
}
