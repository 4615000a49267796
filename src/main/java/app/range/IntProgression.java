package app.range;

import java.util.Iterator;

import math.RangeMath;

/**
 * Integers from first to last by step. last is the last value actually reached by whole steps,
 * so (1, 6, 2) walks 1, 3, 5 and has last 5. Empty when the step points away from the end.
 */
public class IntProgression implements Iterable<Integer> {

   public static final Companion Companion = new Companion();

   private final int first;
   private final int last;
   private final int step;

   protected IntProgression(int start, int endInclusive, int step) {
      if (step == 0) {
         throw new IllegalArgumentException("Step must be non-zero.");
      }
      if (step == Integer.MIN_VALUE) {
         throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
      }
      this.first = start;
      // The last value start reaches by whole steps without passing endInclusive.
      this.last = RangeMath.clampStep(start, endInclusive, step);
      this.step = step;
   }

   public final int getFirst() {
      return first;
   }

   public final int getLast() {
      return last;
   }

   public final int getStep() {
      return step;
   }

   public boolean isEmpty() {
      return step > 0 ? first > last : first < last;
   }

   @Override
   public Iterator<Integer> iterator() {
      return new IntProgressionIterator(first, last, step);
   }

   @Override
   public boolean equals(Object other) {
      if (!(other instanceof IntProgression)) {
         return false;
      }
      IntProgression that = (IntProgression) other;
      return isEmpty() && that.isEmpty()
         || first == that.first && last == that.last && step == that.step;
   }

   @Override
   public int hashCode() {
      return isEmpty() ? -1 : 31 * (31 * first + last) + step;
   }

   @Override
   public String toString() {
      return step > 0 ? first + ".." + last + " step " + step : first + " downTo " + last + " step " + -step;
   }

   public static final class Companion {
      private Companion() {
      }

      public IntProgression fromClosedRange(int rangeStart, int rangeEnd, int step) {
         return new IntProgression(rangeStart, rangeEnd, step);
      }
   }
}
