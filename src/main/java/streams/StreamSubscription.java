package streams;

import org.reactivestreams.Subscription;

/**
 * A Reactive Streams subscription: request(n) asks for more values, cancel() stops them.
 */
public interface StreamSubscription extends Subscription {
}
