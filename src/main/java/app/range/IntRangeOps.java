/*
 * Static int range helpers. until excludes its end by building from..to-1, so until(0,3) is 0..2.
 * A to of Integer.MIN_VALUE, where to-1 would overflow, yields an empty range. downTo steps by -1.
 */
package app.range;

import org.jetbrains.annotations.NotNull;

class IntRangeOps extends RangeOpsBase {

   @NotNull
   public static IntRange until(int from, int to) {
      return to <= Integer.MIN_VALUE?IntRange.Companion.empty():new IntRange(from, to - 1);
   }

   public static int maxOf(int a, int b) {
      return a >= b?a:b;
   }

   public static int minOf(int a, int b) {
      return a <= b?a:b;
   }

   @NotNull
   public static IntProgression downTo(int from, int to) {
      return IntProgression.Companion.fromClosedRange(from, to, -1);
   }
}
