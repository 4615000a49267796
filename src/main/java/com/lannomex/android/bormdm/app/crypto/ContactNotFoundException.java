package com.lannomex.android.bormdm.app.crypto;

/**
 * Thrown when the other party is not stored in contacts.
 */
public class ContactNotFoundException extends Exception {
    // Thrown when the other party is not stored in contacts
}
