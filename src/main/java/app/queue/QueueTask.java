/*
 * One queue job: process returns a count, and requiresConnection gates it offline.
 */
package app.queue;

public interface QueueTask {
    int process();

    boolean requiresConnection();
}
