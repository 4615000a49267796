// Stand-in for the obfuscated androidx.appcompat.widget class "r0" (AppCompatTextView, AndroidX
// appcompat, not served here). The framework TextView.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class r0_2 extends TextView {
    public r0_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
