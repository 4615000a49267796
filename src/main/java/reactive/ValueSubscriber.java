package reactive;

import io.reactivex.FlowableSubscriber;

/**
 * Subscriber of a Flowable's values (onSubscribe, onNext, onError, onComplete).
 */
public interface ValueSubscriber<T> extends FlowableSubscriber<T> {
}
