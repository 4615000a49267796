package reactive;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.exceptions.Exceptions;

import java.util.concurrent.Callable;

/**
 * A cold observable of one value: each subscription runs the source (for example one HTTP call)
 * on the subscribing thread and emits its result, or the error it throws.
 */
public class RxObservable<T> extends Observable<T> {

    private final Callable<T> source;

    public RxObservable(Callable<T> source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        Disposable disposable = Disposables.empty();
        observer.onSubscribe(disposable);
        T value;
        try {
            value = source.call();
        } catch (Throwable t) {
            Exceptions.throwIfFatal(t);
            if (!disposable.isDisposed()) {
                observer.onError(t);
            }
            return;
        }
        if (disposable.isDisposed()) {
            return;
        }
        if (value == null) {
            observer.onError(new NullPointerException("source returned null"));
            return;
        }
        observer.onNext(value);
        if (!disposable.isDisposed()) {
            observer.onComplete();
        }
    }
}
