package range;

import app.range.IntProgression;

/**
 * Closed range of integers start..endInclusive with step 1; empty when start > endInclusive.
 */
public class IntRange extends IntProgression {

   public IntRange(int start, int endInclusive) {
      super(start, endInclusive, 1);
   }

   public int getStart() {
      return getFirst();
   }

   public int getEndInclusive() {
      return getLast();
   }

   public boolean contains(int value) {
      return getFirst() <= value && value <= getLast();
   }

   @Override
   public boolean isEmpty() {
      return getFirst() > getLast();
   }

   @Override
   public String toString() {
      return getFirst() + ".." + getLast();
   }
}
