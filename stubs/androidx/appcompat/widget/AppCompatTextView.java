// Stand-in for androidx.appcompat.widget.AppCompatTextView (AndroidX appcompat, not served here).
// The framework TextView.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AppCompatTextView extends TextView {
    public AppCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
