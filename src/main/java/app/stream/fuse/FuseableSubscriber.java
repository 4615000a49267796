package app.stream.fuse;

/**
 * A fuseable queue that is also a stream subscription.
 *
 * @param <T> the value type passed through
 */
public interface FuseableSubscriber<T> extends Fuseable<T>, streams.StreamSubscription {};
