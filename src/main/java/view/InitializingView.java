package view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * View with initialize method called only once in the constructor.
 */
public abstract class InitializingView extends AppCompatButton {

    public abstract void initialize(Context context);

    public InitializingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Called from the superclass constructor path, so subclass field initializers have not run
        // yet when initialize executes.
        initialize(context);
    }
}
