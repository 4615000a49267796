/*
 * An edit text themed at construction. The primary text colour sets both the typed text and the
 * background tint list, and the secondary text colour sets the hint. The two colours apply
 * independently, so a theme may supply either one alone.
 */
package com.lannomex.android.bormdm.app.ui.customedittext;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.ViewCompat;

import app.customtheme.CustomThemeHelper;

public class CustomEdittext extends AppCompatEditText {

    public CustomEdittext(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeColors(context);
    }

    /**
     * Being public, this can be called again after construction to reapply the current theme
     * colours.
     */
    public void applyThemeColors(final Context context) {
        Integer color = CustomThemeHelper.getThemeColor(context, CustomThemeHelper.TEXT_PRIMARY);
        Integer hintColor = CustomThemeHelper.getThemeColor(context, CustomThemeHelper.TEXT_SECONDARY);
        if (color != null) {
            this.setTextColor(color);
            ViewCompat.setBackgroundTintList(
                    this, ColorStateList.valueOf(color));
        }

        if (hintColor != null)
            this.setHintTextColor(hintColor);
    }
}
