// Stand-in for the obfuscated class "b" of this package (AppCompatResources, AndroidX appcompat),
// which ColorResources holds here under its readable name: d(Context, int) = getDrawable.
package app.colorres;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class b_2 {
    private b_2() {
    }

    /** getDrawable. */
    public static Drawable d(Context context, int resId) {
        return ColorResources.getDrawable(context, resId);
    }
}
