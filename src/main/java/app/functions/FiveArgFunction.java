/*
 * Marks a five-parameter function type returning R; it declares no invoke method.
 */
package app.functions;

public interface FiveArgFunction<P1, P2, P3, P4, P5, R> extends kotlin.Function<R> {
}
