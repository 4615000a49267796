/*
 * A check box that, at construction, colours its text, its hint and its button tint with the
 * theme's primary text colour. It keeps the layout's colours when the theme returns none.
 */
package com.lannomex.android.bormdm.app.ui.customcheckbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.customtheme.CustomThemeHelper;

public class CustomCheckBox extends AppCompatCheckBox {

    public CustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeColors(context);
    }

    /**
     * `setSupportButtonTintList` is a restricted support API, hence the lint suppression.
     */
    @SuppressLint("RestrictedApi")
    private void applyThemeColors(final Context context) {
        Integer color = CustomThemeHelper.getThemeColor(context, CustomThemeHelper.TEXT_PRIMARY);
        if (color != null) {
            this.setTextColor(color);
            this.setHintTextColor(color);
            this.setSupportButtonTintList(ColorStateList.valueOf(color));
        }
    }
}
