// Stand-in for androidx.core.view.ViewCompat (AndroidX core, not served here).
package androidx.core.view;

import android.content.res.ColorStateList;
import android.view.View;

public class ViewCompat {
    public static void setBackgroundTintList(View view, ColorStateList tint) {
        view.setBackgroundTintList(tint);
    }
}
