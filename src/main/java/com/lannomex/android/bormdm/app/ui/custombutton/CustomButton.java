/*
 * A button view whose `initialize` fills the background with the theme's primary button colour,
 * tints every compound drawable with that same colour, and sets the text to the secondary button
 * colour. Each part is skipped when the theme returns no colour.
 */
package com.lannomex.android.bormdm.app.ui.custombutton;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import app.customtheme.CustomThemeHelper;
import view.InitializingView;
import tint.DrawableTint;

public class CustomButton extends InitializingView {

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null array or any null slot is skipped. Each remaining drawable is wrapped and mutated
     * before the tint is set.
     */
    private void tintDrawables(Drawable[] drawables, int color) {
        if (drawables == null)
            return;

        for (int i = 0; i < drawables.length; ++i) {
            Drawable drawable = drawables[i];
            if (drawable == null)
                continue;

            DrawableTint.setTint(DrawableTint.wrap(drawable).mutate(), color);
        }
    }

    @Override
    public void initialize(Context context) {
        Integer color = null;
        color = CustomThemeHelper.getThemeColor(context, CustomThemeHelper.BUTTON_PRIMARY);
        Integer textColor = CustomThemeHelper.getThemeColor(context, CustomThemeHelper.BUTTON_SECONDARY);
        // The drawables follow the background colour, so they are left untinted when there is no
        // primary colour.
        if (color != null) {
            this.setBackgroundColor(color);
            Drawable drawables[] = getCompoundDrawables();
            tintDrawables(drawables, color);
        }
        if (textColor != null)
            this.setTextColor(textColor);
    }
}
