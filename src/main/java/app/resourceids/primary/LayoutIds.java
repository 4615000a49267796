package app.resourceids.primary;

/**
 * Resource identifier referenced by number.
 */
public final class LayoutIds {

    /**
     * Fixed numeric identifier; it must match the generated resource table it is taken from.
     */
    public static final int layoutId =
            2130968712;
}
