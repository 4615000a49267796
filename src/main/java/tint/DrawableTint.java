package tint;

import android.graphics.drawable.Drawable;

/**
 * Tinting of drawables. Since API 21 every drawable takes a tint itself, so wrap hands back the
 * same drawable.
 */
public final class DrawableTint {
    private DrawableTint() {
    }

    public static Drawable wrap(Drawable drawable) {
        return drawable;
    }

    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }
}
