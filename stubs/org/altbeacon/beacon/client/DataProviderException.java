/*
 * Stand-in for AltBeacon's DataProviderException (not served).
 */
package org.altbeacon.beacon.client;

public class DataProviderException extends Exception {
    public DataProviderException(String message) {
        super(message);
    }
}
