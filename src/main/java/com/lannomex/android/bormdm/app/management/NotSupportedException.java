package com.lannomex.android.bormdm.app.management;

/**
 * Usually thrown if an old device API not support called method
 */
public class NotSupportedException extends Exception {
}
