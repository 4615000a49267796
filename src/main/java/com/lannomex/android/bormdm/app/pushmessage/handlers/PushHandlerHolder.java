/*
 * Declares an empty final class, PushHandlerHolder, with no fields, constructors or methods.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

public final class PushHandlerHolder {}
