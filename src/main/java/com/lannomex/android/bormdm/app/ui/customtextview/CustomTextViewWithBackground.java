/*
 * A text view whose `init` fills the background with the primary button colour and sets the text
 * to the secondary button colour, using the same pair as the themed buttons. Each colour is
 * applied only when the theme returns it.
 */
package com.lannomex.android.bormdm.app.ui.customtextview;

import android.content.Context;
import android.util.AttributeSet;

import app.customtheme.CustomThemeHelper;
import app.widget.BaseView;

public class CustomTextViewWithBackground extends BaseView {

    public CustomTextViewWithBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void init(final Context context) {
        Integer backgroundColor = CustomThemeHelper.getThemeColor(context, CustomThemeHelper.BUTTON_PRIMARY);
        Integer textColor = CustomThemeHelper.getThemeColor(context, CustomThemeHelper.BUTTON_SECONDARY);
        if (backgroundColor != null)
            this.setBackgroundColor(backgroundColor);
        if (textColor != null)
            this.setTextColor(textColor);
    }
}
