package app.resourceids.primary;

/**
 * Resource identifier referenced by number.
 */
public final class DimenIds {
    /**
     * Fixed numeric identifier; it must match the generated resource table.
     */
    public static final int dimenId = 2131165275;
}
