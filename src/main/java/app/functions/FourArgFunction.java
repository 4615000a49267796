/*
 * Marks a four-parameter function type returning R; it declares no invoke method.
 */
package app.functions;

public interface FourArgFunction<P1, P2, P3, P4, R> extends kotlin.Function<R> {
}
