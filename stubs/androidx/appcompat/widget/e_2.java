// Stand-in for the obfuscated androidx.appcompat.widget class "e" (AppCompatButton, AndroidX
// appcompat, not served here). The framework Button.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class e_2 extends Button {
    public e_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
