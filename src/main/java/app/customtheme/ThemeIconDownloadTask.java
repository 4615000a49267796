/*
 * Downloads the theme logo on an AsyncTask worker, saves it as a local media file, and records the
 * file path in preferences. It then asks CustomThemeHelper to recreate the top activity. The
 * static isRunning flag is shared with CustomThemeHelper, which does not start a second task while
 * it is set. It is set at the start of doInBackground and cleared in onPostExecute on the UI
 * thread. Each run first deletes the previous logo, so a null path or signature just clears it.
 */
package app.customtheme;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class ThemeIconDownloadTask extends AsyncTask<Object, Void, Boolean> {
    public static Boolean isRunning = false;

    /**
     * The saved path is cleared even when no file was recorded.
     */
    private void clearLogo(PrefManager preferences) {
        String logoPath = preferences.getCustomThemeLogoPath();
        if (logoPath != null && !logoPath.isEmpty()) {
            new File(logoPath).delete();
        }

        preferences.setCustomThemeLogoPath(null);
    }

    /**
     * Keeps the dot, so logos/brand.png gives .png. A path with no dot makes lastIndexOf return -1
     * and substring throw, which doInBackground logs.
     */
    private String getExtension(String filePath) {
        return filePath.substring(filePath.lastIndexOf("."));
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        isRunning = true;
        boolean changed = false;
        boolean alwaysInvokeRecreate = false;
        Context context = null;

        try {
            context = (Context) params[0];
            PrefManager preferences = (PrefManager) params[1];
            String relativePath = (String) params[2];
            String logoSignature = (String) params[3];
            alwaysInvokeRecreate = (Boolean) params[4];

            clearLogo(preferences);

            if (relativePath != null && logoSignature != null) {
                // Timestamp query avoids a cached copy of the logo.
                String fileUrl = Util.getServerUrl(context) + "/" + relativePath + timestampQuery();
                String extension = getExtension(relativePath);
                // get loads synchronously, which runs here on the worker thread. skipMemoryCache
                // keeps Picasso from returning an already decoded copy.
                final Bitmap logoBitmap = Picasso.with(context).load(fileUrl)
                        .skipMemoryCache().get();
                File file = Util.createMediaFile(context,
                        "custom_theme", "logo",
                        extension);

                if (file.exists()) {
                    file.delete();
                }

                final String fullLogoPath = file.getAbsolutePath();
                FileOutputStream out = new FileOutputStream(file);
                // Only an exact .png extension is written as PNG. Any other extension, including
                // .PNG, is written as JPEG at quality 100.
                if (extension.equals(".png")) {
                    logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } else {
                    logoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
                out.close();

                preferences.setCustomThemeLogoPath(fullLogoPath);
            }

            changed = true;
        } catch (Exception ex) {
            Log.e("ThemeIconDownloadTask", "doInBackground" + ex);
        }

        if ((changed || alwaysInvokeRecreate) && context != null) {
            CustomThemeHelper.recreateTopActivity(context);
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        isRunning = false;
    }

    private String timestampQuery() {
        return "?date=" + Calendar.getInstance().getTimeInMillis();
    }
}
