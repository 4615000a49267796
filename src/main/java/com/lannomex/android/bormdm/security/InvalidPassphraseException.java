/*
 * A checked exception with no message or cause; its type alone signals the failure.
 */
package com.lannomex.android.bormdm.security;

public class InvalidPassphraseException extends Exception {
}
