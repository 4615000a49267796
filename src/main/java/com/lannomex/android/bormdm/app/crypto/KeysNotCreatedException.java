package com.lannomex.android.bormdm.app.crypto;

/**
 * Must be caught or declared by callers.
 */
public class KeysNotCreatedException extends Exception {
    /**
     * Thrown when the own private key has not been created yet, so no shared secret can be computed.
     */
}
