package com.lannomex.android.bormdm.app.crypto;

/**
 * Checked exception raised by CryptoHelper.
 */
public class PublicKeyNotFoundException extends Exception {
    /**
     * Thrown when the public key of the user is not found in contact db
     */
}
