/*
 * A text clock that sets its text to the theme's primary text colour once, at construction.
 * `applyThemeColor` is private and called nowhere else, so later theme changes are not picked up.
 */
package com.lannomex.android.bormdm.app.ui.customtextclock;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextClock;

import app.customtheme.CustomThemeHelper;

public class CustomTextClock extends TextClock {

    public CustomTextClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeColor(context);
    }

    private void applyThemeColor(final Context context) {
        Integer textColor = CustomThemeHelper.getThemeColor(context, CustomThemeHelper.TEXT_PRIMARY);
        if (textColor != null) {
            this.setTextColor(textColor);
        }
    }
}
