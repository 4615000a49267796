/*
 * Public static entry points that forward each call unchanged to the package-private IntRangeOps,
 * so its helpers can be used outside this package.
 */
package app.range;

import org.jetbrains.annotations.NotNull;

public final class RangesKt extends IntRangeOps {

   public static int maxOf(int a, int b) {
      return IntRangeOps.maxOf(a, b);
   }

   public static int minOf(int a, int b) {
      return IntRangeOps.minOf(a, b);
   }

   @NotNull
   public static IntProgression downTo(int from, int to) {
      return IntRangeOps.downTo(from, to);
   }

   @NotNull
   public static IntRange until(int from, int to) {
      return IntRangeOps.until(from, to);
   }
}
