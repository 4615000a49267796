/*
 * An image view that loads the logo file named by the theme into itself through Picasso. When the
 * path is null or empty, the view keeps whatever image it already has.
 */
package com.lannomex.android.bormdm.app.ui.customimageview;

import android.content.Context;
import android.util.AttributeSet;

import com.lannomex.android.bormdm.app.AppLogger;
import com.squareup.picasso.Picasso;

import java.io.File;

import app.customtheme.CustomThemeHelper;
import themedimageview.ThemedImageView;

public class CustomLogoImageView extends ThemedImageView {

    public CustomLogoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void applyTheme(final Context context) {
        String logoFile = CustomThemeHelper.getLogoPath(context);
        if (logoFile != null && !logoFile.isEmpty()) {
            try {
                // `skipMemoryCache` makes Picasso decode the file again instead of reusing a
                // cached bitmap for that path. Any exception raised while starting the load is
                // logged rather than thrown.
                Picasso.with(context).load(new File(logoFile)).skipMemoryCache().into(this);
            } catch (Exception e) {
                AppLogger.error("CustomLogoImageView", "Unexpected Exception at load image: ", e);
            }
        }
    }
}
