/*
 * Function type that takes no arguments and returns R through invoke.
 */
package app.functions;

public interface ZeroArgFunction<R> extends kotlin.Function<R> {
    R invoke();
}
