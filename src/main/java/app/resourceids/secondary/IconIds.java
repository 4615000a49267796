package app.resourceids.secondary;

/**
 * Resource identifier referenced by number.
 */
public final class IconIds {

    /**
     * Fixed numeric identifier; it must match the generated resource table.
     */
    public static final int iconId =
            2130969311;
}
