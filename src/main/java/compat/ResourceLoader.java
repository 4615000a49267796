package compat;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.colorres.ColorResources;

/**
 * Loads drawables with the context's theme.
 */
public final class ResourceLoader {
    private ResourceLoader() {
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ColorResources.getDrawable(context, resId);
    }
}
