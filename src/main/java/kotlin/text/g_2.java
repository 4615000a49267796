/*
 * Declares a(), giving a non-null IntRange, and next(), giving another g_2.
 */
package kotlin.text;

import range.IntRange;
import org.jetbrains.annotations.NotNull;

public interface g_2 {

    @NotNull
    IntRange a();

    g_2 next();

}
