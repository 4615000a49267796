/*
 * Walks an int progression from first toward last by step, last included; stepping stops only when
 * a value equals last. An empty direction sets hasRemaining false at once: step > 0 with first >
 * last, or step <= 0 with first < last.
 */
package app.range;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {

   private final int step;
   private final int last;
   private boolean hasRemaining;
   private int next;

   public IntProgressionIterator(int first, int last, int step) {
      this.step = step;
      this.last = last;
      boolean notEmpty = this.step > 0?first <= last:first >= last;
      this.hasRemaining = notEmpty;
      this.next = this.hasRemaining?first:last;
   }

   public boolean hasNext() {
      return this.hasRemaining;
   }

   /**
    * With first 1, last 7 and step 3 it returns 1, 4 and 7. After 7, hasRemaining is false and
    * another call throws NoSuchElementException.
    */
   public int nextInt() {
      int value = this.next;
      if(value == this.last) {
         if(!this.hasRemaining) {
            throw new NoSuchElementException();
         }

         this.hasRemaining = false;
      } else {
         this.next += this.step;
      }

      return value;
   }
}
