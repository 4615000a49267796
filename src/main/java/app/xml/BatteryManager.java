package app.xml;

import android.content.res.ColorStateList;
import android.content.res.Resources;

/**
 * Resource helper for AttributeReader: loads a color state list resource with a theme.
 */
public final class BatteryManager {
    private BatteryManager() {
    }

    /** The color or color state list of resId, theme attributes resolved with theme (may be null). */
    public static ColorStateList getColorStateList(Resources resources, int resId, Resources.Theme theme) {
        return resources.getColorStateList(resId, theme);
    }
}
