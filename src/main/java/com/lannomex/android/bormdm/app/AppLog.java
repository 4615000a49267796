package com.lannomex.android.bormdm.app;

/** The name under which the settings store and Util call the agent's log, {@link AppLogger}. */
final class AppLog extends AppLogger {
    private AppLog() {
    }
}
