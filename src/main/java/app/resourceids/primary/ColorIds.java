/*
 * Four color resource identifiers stored as literal int constants, so their values are compiled
 * into any class that reads them.
 */
package app.resourceids.primary;

/**
 * Resource identifiers referenced by number.
 */
public final class ColorIds {

    public static final int colorFirst =
            2131099704;

    public static final int colorSecond =
            2131099705;

    public static final int colorThird =
            2131099706;

    public static final int colorFourth =
            2131099707;
}
