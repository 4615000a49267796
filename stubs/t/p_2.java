// Stand-in for the obfuscated class "t.p" (androidx.core.graphics.drawable.DrawableCompat,
// AndroidX core, not served here): n(Drawable, int) = setTint.
package t;

import android.graphics.drawable.Drawable;

import tint.DrawableTint;

public final class p_2 {
    private p_2() {
    }

    /** setTint. */
    public static void n(Drawable drawable, int tint) {
        DrawableTint.setTint(drawable, tint);
    }
}
