/*
 * Function type that takes one argument and returns R through invoke.
 */
package app.functions;

public interface OneArgFunction<P1, R> extends kotlin.Function<R> {
    R invoke(P1 p1);
}
