package app.resourceids.primary;

/**
 * Resource identifier referenced by number.
 */
public final class StringIds {

    /**
     * Fixed numeric identifier; it must match the generated resource table.
     */
    public static final int stringId = 2131886321;
}
