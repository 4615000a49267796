package com.lannomex.android.bormdm.app;

/**
 * The file helpers under the name the REST callbacks use (reading an error response's body for
 * the log); they stand in {@link FileUtils}.
 */
public class LogFileCollector extends FileUtils {
}
