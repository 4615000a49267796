package app.stream.fuse;

/**
 * Minimal subset of a Queue like interface.
 * @param <T> the value type contained within the queue
 */
public interface SimpleQueue<T> {

    /**
     * Returns false when the element cannot be added.
     */
    boolean offer(T element);
    T poll() throws Exception;
    boolean isEmpty();
    void clear();

}
