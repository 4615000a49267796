// Stand-in for the obfuscated androidx.appcompat.widget class "n" (AppCompatImageView, AndroidX
// appcompat, not served here; the action bar's overflow button is one). The framework ImageView.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class n_2 extends ImageView {
    public n_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
