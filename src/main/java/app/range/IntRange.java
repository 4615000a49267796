package app.range;

/**
 * The range type the range helpers build; the same closed range as range.IntRange, with the
 * shared empty range.
 */
public class IntRange extends range.IntRange {

   public static final Companion Companion = new Companion();

   private static final IntRange EMPTY = new IntRange(1, 0);

   public IntRange(int start, int endInclusive) {
      super(start, endInclusive);
   }

   public static final class Companion {
      private Companion() {
      }

      public IntRange empty() {
         return EMPTY;
      }
   }
}
