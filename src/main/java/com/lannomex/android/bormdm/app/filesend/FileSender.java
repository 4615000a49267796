package com.lannomex.android.bormdm.app.filesend;

/**
 * Sends one queued file to the server; the same contract as {@link filesend.FileSender}, under the
 * name the log uploader implements, so that QueueFileSender takes either.
 */
public interface FileSender extends filesend.FileSender {
}
