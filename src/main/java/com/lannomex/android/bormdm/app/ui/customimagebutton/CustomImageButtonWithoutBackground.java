/*
 * An image button variant that never touches its background and only tints its current image with
 * the primary button colour. The image keeps its own colours when the theme returns none.
 */
package com.lannomex.android.bormdm.app.ui.customimagebutton;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import app.customtheme.CustomThemeHelper;
import themedimagebutton.BaseImageButton;

public class CustomImageButtonWithoutBackground extends BaseImageButton {

    public CustomImageButtonWithoutBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void applyTheme(Context context) {
        Integer color = CustomThemeHelper.getThemeColor(context, CustomThemeHelper.BUTTON_PRIMARY);
        if (color != null) {
            Drawable drawable = getDrawable();
            tintDrawable(drawable, color);
        }
    }
}
