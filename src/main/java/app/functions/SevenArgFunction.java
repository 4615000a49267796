/*
 * Marks a seven-parameter function type returning R; it declares no invoke method.
 */
package app.functions;

public interface SevenArgFunction<P1, P2, P3, P4, P5, P6, P7, R> extends kotlin.Function<R> {
}
