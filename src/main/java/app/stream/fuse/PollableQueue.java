package app.stream.fuse;

/**
 * A {@link SimpleQueue} whose poll does not throw checked exceptions.
 *
 * @param <T> the value type contained within the queue
 */
public interface PollableQueue<T> extends SimpleQueue<T> {
    /**
     * Narrows the inherited poll so callers need not handle a checked exception.
     */
    @Override
    T poll();
}
