/*
 * Three drawable resource identifiers stored as literal int constants, inlined into reading
 * classes at compile time.
 */
package app.resourceids.secondary;

/**
 * Resource identifiers referenced by number.
 */
public final class DrawableIds {

    public static final int drawableFirst =
            2131165358;

    public static final int drawableSecond =
            2131165359;

    public static final int drawableThird =
            2131165360;
}
