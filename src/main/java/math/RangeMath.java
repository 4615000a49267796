package math;

public final class RangeMath {
	/**
	 * Returns the value nearest to end, moving back toward start, that lies on the step grid
	 * anchored at start. With start 2, end 11, step 4 the result is 10. When end is already on the
	 * grid, or is not ahead of start in the step's direction, end comes back unchanged.
	 */
	public static final int clampStep(final int start, final int end, final int step) {
        if (step > 0) {
            if (start < end) {
                final int diff = wrapDistance(end, start, step);
                return end - diff;
            }
        } else if (step < 0) {
            if (start > end) {
                // The step is negated here so that the ring size passed on is always positive.
                final int diff = wrapDistance(start, end, -step);
                return end + diff;
            }
        } else {
            // A zero step has no direction and no grid, so it is rejected rather than letting the
            // modulo divide by zero.
            throw new IllegalArgumentException("Step is zero.");
        }
        return end;
    }

    /**
     * Get the distance from hi forward to lo on a ring of the given size,
     * ie. (lo - hi) modulo size.
     */
    private static final int wrapDistance(final int lo, final int hi, final int size) {
        // Each operand is reduced before the subtraction so it cannot overflow for large ints. The
        // outer mod then brings a negative difference back into [0, size).
        return positiveMod(positiveMod(lo, size) - positiveMod(hi, size), size);
    }

    /**
     * Remainder of x divided by m, moved into the range [0, m) when m is
     * positive.
     */
    private static final int positiveMod(final int x, final int m) {
        final int positiveMod = x % m;
        // Java's % keeps the sign of x, so -3 % 5 is -3, and adding m turns it into 2.
        return positiveMod < 0 ? positiveMod + m : positiveMod;
    }

}
