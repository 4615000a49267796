// Stand-in for the obfuscated androidx.appcompat.widget class "g2" (ResourceManagerInternal,
// AndroidX appcompat, not served here): h() = get(), j(Context, int) = getDrawable. The platform
// loads the drawable (vectors included) with the context's theme.
package androidx.appcompat.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class g2_2 {
    private static g2_2 instance;

    private g2_2() {
    }

    /** get: the shared instance. */
    public static synchronized g2_2 h() {
        if (instance == null) {
            instance = new g2_2();
        }
        return instance;
    }

    /** getDrawable. */
    public Drawable j(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
