// Stand-in for androidx.appcompat.widget.AppCompatCheckBox (AndroidX appcompat, not served here).
// The framework CheckBox; the support button tint is the framework button tint.
package androidx.appcompat.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class AppCompatCheckBox extends CheckBox {
    public AppCompatCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSupportButtonTintList(ColorStateList tint) {
        setButtonTintList(tint);
    }
}
