/*
 * An image view that applies the theme's primary button colour as a colour filter over its image.
 * The image stays unfiltered when the theme returns no colour.
 */
package com.lannomex.android.bormdm.app.ui.customimageview;

import android.content.Context;
import android.util.AttributeSet;

import app.customtheme.CustomThemeHelper;
import themedimageview.ThemedImageView;

public class CustomTintImageView extends ThemedImageView {
    public CustomTintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void applyTheme(final Context context) {
        Integer color = CustomThemeHelper.getThemeColor(context, CustomThemeHelper.BUTTON_PRIMARY);
        if (color != null)
            this.setColorFilter(color);
    }
}
