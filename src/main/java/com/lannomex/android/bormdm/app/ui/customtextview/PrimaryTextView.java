/*
 * A text view whose `init` sets its text to the theme's primary text colour. It keeps the layout's
 * colour when the theme returns none.
 */
package com.lannomex.android.bormdm.app.ui.customtextview;

import android.content.Context;
import android.util.AttributeSet;

import app.customtheme.CustomThemeHelper;
import app.widget.BaseView;

public class PrimaryTextView extends BaseView {

    public PrimaryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void init(Context context) {
        Integer textColor = CustomThemeHelper.getThemeColor(context, CustomThemeHelper.TEXT_PRIMARY);
        if (textColor != null)
            this.setTextColor(textColor);
    }
}
