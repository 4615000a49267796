package app.stream.fuse;

/**
 * A queue that can negotiate a fusion mode.
 *
 * @param <T> the value type passed through
 */
public interface Fuseable<T> extends SimpleQueue<T> {
    /**
     * Requests the given fusion mode.
     *
     * @return the fusion mode that was granted
     */
    int requestFusion(int requestedMode);
}
