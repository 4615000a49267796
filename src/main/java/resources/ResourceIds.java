package resources;

/**
 * container of constants specific to app resource values
 */
public final class ResourceIds {
    /**
     * Generated resource identifier used as the title of a dialog; the number changes whenever
     * resources are rebuilt.
     */
    public static final int dialogTitleResId = 2131296959;
}
