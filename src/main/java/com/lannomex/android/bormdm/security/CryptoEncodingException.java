/*
 * A checked exception that carries only the underlying cause as its wrapped throwable.
 */
package com.lannomex.android.bormdm.security;

public class CryptoEncodingException extends Exception {
    public CryptoEncodingException(Throwable e) {
        super(e);
    }
}
