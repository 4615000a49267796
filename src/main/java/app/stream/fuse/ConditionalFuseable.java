package app.stream.fuse;

/**
 * A fuseable queue that can also be disposed.
 *
 * @param <T> the value type passed through
 */
public interface ConditionalFuseable<T> extends Fuseable<T>, io.reactivex.disposables.Disposable {};
