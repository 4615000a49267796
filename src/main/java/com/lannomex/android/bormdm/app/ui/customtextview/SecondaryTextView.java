/*
 * A text view whose `init` sets its text to the theme's secondary text colour. It keeps the
 * layout's colour when the theme returns none.
 */
package com.lannomex.android.bormdm.app.ui.customtextview;

import android.content.Context;
import android.util.AttributeSet;

import app.customtheme.CustomThemeHelper;
import app.widget.BaseView;

public class SecondaryTextView extends BaseView {

    public SecondaryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void init(Context context) {
        Integer textColor = CustomThemeHelper.getThemeColor(context, CustomThemeHelper.TEXT_SECONDARY);
        if (textColor != null)
            setTextColor(textColor);
    }
}
