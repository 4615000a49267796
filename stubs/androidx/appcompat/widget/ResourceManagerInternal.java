// Stand-in for androidx.appcompat.widget.ResourceManagerInternal (AndroidX appcompat, not served
// here). The platform loads the drawable (vectors included) with the context's theme.
package androidx.appcompat.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ResourceManagerInternal {
    private static ResourceManagerInternal instance;

    private ResourceManagerInternal() {
    }

    /** The shared instance. */
    public static synchronized ResourceManagerInternal get() {
        if (instance == null) {
            instance = new ResourceManagerInternal();
        }
        return instance;
    }

    public Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
