/*
 * Base text view whose two-argument constructor calls the subclass's init hook right after
 * AppCompatTextView setup; init therefore runs before any subclass field initializers.
 */
package app.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public abstract class BaseView extends AppCompatTextView {

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public abstract void init(Context context);
}
