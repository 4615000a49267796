package themedimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that applies the custom theme once, from its constructor (subclass fields are not
 * yet initialised when applyTheme runs).
 */
public abstract class ThemedImageView extends ImageView {

    public ThemedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTheme(context);
    }

    public abstract void applyTheme(Context context);
}
