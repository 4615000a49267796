/*
 * Chooses the backend Logger2 uses; create always returns the single WarningLogger, which logs
 * every level except debug.
 */
package app.log;

public final class LoggerFactory {

    private static final LoggerBackend noopLogger = new NoOpLogger();

    private static final LoggerBackend debugLogger = new DebugLogger();

    private static final LoggerBackend warningLogger = new WarningLogger();

    private static final LoggerBackend productionLogger = new ProductionLogger();

    public static LoggerBackend create() {
        return warningLogger;
    }
}
