/*
 * A dashboard button whose text and top compound drawable take the theme's primary button colour.
 * Both keep their layout values when the theme returns no colour.
 */
package com.lannomex.android.bormdm.app.ui.custombutton;

import android.content.Context;
import android.util.AttributeSet;

import app.customtheme.CustomThemeHelper;
import view.InitializingView;
import tint.DrawableTint;

public class CustomDashboardButton extends InitializingView {

    public CustomDashboardButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(Context context) {
        Integer color = null;
        color = CustomThemeHelper.getThemeColor(context, CustomThemeHelper.BUTTON_PRIMARY);
        if (color != null) {
            this.setTextColor(color);
            // Tints the top compound drawable
            DrawableTint.setTint(DrawableTint.wrap(getCompoundDrawables()[1].mutate()), color);
        }
    }
}
