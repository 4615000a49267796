package app.range;

/**
 * Base of the range helper chain (IntRangeOps, then RangesKt). It holds no state; the shared
 * helpers are static on the subclasses.
 */
class RangeOpsBase {
   RangeOpsBase() {
   }
}
