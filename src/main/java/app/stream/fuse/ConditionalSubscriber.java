package app.stream.fuse;

import reactive.ValueSubscriber;

/**
 * A subscriber that can report whether it consumed a value.
 *
 * @param <T> the value type consumed
 */

public interface ConditionalSubscriber<T> extends ValueSubscriber<T> {
    /**
     * Tries to consume the value.
     *
     * @param t the value to consume
     * @return true if the value has been consumed
     */
    boolean tryOnNext(T t);
}
