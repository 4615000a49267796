package adapter;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import reactive.RxObservable;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Lets Retrofit 2 interfaces return RxObservable&lt;Response&lt;T&gt;&gt; or RxObservable&lt;T&gt;:
 * each subscription runs a fresh copy of the call. A body of an unsuccessful response is an
 * error in the second form.
 */
public final class HttpSchedulers extends CallAdapter.Factory {

    private HttpSchedulers() {
    }

    public static HttpSchedulers create() {
        return new HttpSchedulers();
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        if (getRawType(returnType) != RxObservable.class) {
            return null;
        }
        if (!(returnType instanceof ParameterizedType)) {
            throw new IllegalStateException("RxObservable return type must be parameterized");
        }
        Type valueType = getParameterUpperBound(0, (ParameterizedType) returnType);
        if (getRawType(valueType) == Response.class) {
            if (!(valueType instanceof ParameterizedType)) {
                throw new IllegalStateException("Response must be parameterized");
            }
            final Type bodyType = getParameterUpperBound(0, (ParameterizedType) valueType);
            return new CallAdapter<Object, RxObservable<Response<Object>>>() {
                @Override
                public Type responseType() {
                    return bodyType;
                }

                @Override
                public RxObservable<Response<Object>> adapt(final Call<Object> call) {
                    return new RxObservable<>(() -> call.clone().execute());
                }
            };
        }
        final Type bodyType = valueType;
        return new CallAdapter<Object, RxObservable<Object>>() {
            @Override
            public Type responseType() {
                return bodyType;
            }

            @Override
            public RxObservable<Object> adapt(final Call<Object> call) {
                return new RxObservable<>(() -> {
                    Response<Object> response = call.clone().execute();
                    if (!response.isSuccessful()) {
                        throw new java.io.IOException("HTTP " + response.code());
                    }
                    return response.body();
                });
            }
        };
    }
}
