package app.res;

/**
 * Holds a single resource id constant.
 */
public final class ResourceIds {
    // Android resource id
    public static final int resourceId = 2131296961;
}
