package com.lannomex.android.bormdm.app.pushmessage;

/**
 * Thrown when a push message has an invalid id or an unknown type.
 */
public class InvalidPushMessageException extends Exception {

  /**
   * The message text is passed unchanged to Exception.
   */
  public InvalidPushMessageException(String detailMessage) {
    super(detailMessage);
  }
}
