package app.xml;

import android.content.res.ColorStateList;
import android.content.res.Resources;

/**
 * A color read from a resource attribute: either a single color or a color state list together
 * with its default color.
 */
public final class AppBlockManager {
    private final ColorStateList colorStateList;
    private final int color;

    private AppBlockManager(ColorStateList colorStateList, int color) {
        this.colorStateList = colorStateList;
        this.color = color;
    }

    /** A single color. */
    public static AppBlockManager fromColor(int color) {
        return new AppBlockManager(null, color);
    }

    /**
     * Loads the color or color state list of resId with the theme; null when the resource is
     * missing or is not a color.
     */
    public static AppBlockManager inflate(Resources resources, int resId, Resources.Theme theme) {
        try {
            ColorStateList list = resources.getColorStateList(resId, theme);
            return new AppBlockManager(list, list.getDefaultColor());
        } catch (Exception e) {
            return null;
        }
    }
}
