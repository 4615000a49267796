package themedimagebutton;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import tint.DrawableTint;

/**
 * Image button that applies the custom theme once, from its constructor (subclass fields are
 * not yet initialised when applyTheme runs).
 */
public abstract class BaseImageButton extends ImageButton {

    public BaseImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTheme(context);
    }

    public abstract void applyTheme(Context context);

    /** Tints the drawable (the button's image) with color; a missing drawable is left alone. */
    protected void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            DrawableTint.setTint(DrawableTint.wrap(drawable).mutate(), color);
        }
    }
}
