package permission;

import android.content.Context;
import android.content.res.ColorStateList;

/**
 * Loads a color state list resource with the context's theme.
 */
public final class ResourceCompat {
    private ResourceCompat() {
    }

    public static ColorStateList loadColorStateList(Context context, int resId) {
        return context.getResources().getColorStateList(resId, context.getTheme());
    }
}
