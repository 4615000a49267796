/*
 * Downloads or reuses a cached wallpaper image and applies it to the home screen, the lock screen
 * or both, off the main thread as an AsyncTask. doInBackground unpacks positional parameters,
 * builds a cache file name and a download URL, and calls downloadWallpaper before setHomeWallpaper
 * and setLockScreenWallpaper. The cached file's path is kept in PrefManager, and both setters skip
 * the update when the new image equals the current one.
 */
package app.policy2;

import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.squareup.picasso.Picasso;

import app.permission.PermissionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WallpaperSetTask extends AsyncTask<Object, Void, Bitmap> {
    /**
     * Reuses the stored file only when the stored path is non-empty and its file name is fileName
     * plus ".png"; otherwise the image is downloaded, written as PNG to a media file and that path
     * is stored. Picasso's get blocks, which is why this runs in doInBackground. A failed download
     * returns null; a failed write after a download still returns the bitmap but keeps the old
     * path.
     */
    private Bitmap downloadWallpaper(PrefManager prefManager, Context context, String fileName, String wallpaperUrl) {
        String wallpaperPath = prefManager.getWallpaperPath();
        String wallpaperFileName = new File(wallpaperPath).getName();
        Bitmap bitmap = null;
        if (!wallpaperPath.equals("") && wallpaperFileName.equals(fileName + ".png")) {
            try {
                bitmap = Picasso.with(context).load(new File(wallpaperPath)).get();
            } catch (IOException e) {
                Log.e("SetWallpaperTask", "getWallpaperForScreens: Error on retrieving file from file system");
            }
        } else {
            try {
                bitmap = Picasso.with(context).load(wallpaperUrl).get();

                File file = Util.createMediaFile(context, "wallpapers", fileName, ".png");
                String newWallpaperPath = file.getAbsolutePath();
                FileOutputStream stream = new FileOutputStream(file);
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.close();
                prefManager.setWallpaperPath(newWallpaperPath);
            } catch (IOException e) {
                Log.e("SetWallpaperTask", "getWallpaperForScreen: Error at writing file" + e.getMessage());
            }
        }

        return bitmap;

    }

    @TargetApi(Build.VERSION_CODES.N)
    private void setLockScreenWallpaper(WallpaperManager wallpaperManager, PermissionHelper settings, Bitmap bitmap) {


        // Without read storage permission the lock screen is left unchanged.
        if (settings.checkReadStorage()) {
            // To get something to compare against, the lock wallpaper file is read first, then the
            // system wallpaper file when that returns null, then the current drawable.
            ParcelFileDescriptor parcelFileDescriptorLock = wallpaperManager.getWallpaperFile(WallpaperManager.FLAG_LOCK);
            if (parcelFileDescriptorLock == null) {
                parcelFileDescriptorLock = wallpaperManager.getWallpaperFile(WallpaperManager.FLAG_SYSTEM);
            }
            Bitmap bitmapLock = null;
            if (parcelFileDescriptorLock != null) {
                bitmapLock = BitmapFactory.decodeFileDescriptor(
                        parcelFileDescriptorLock.getFileDescriptor());

                try {
                    parcelFileDescriptorLock.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                Drawable currentWp = wallpaperManager.getDrawable();
                if (currentWp != null) {
                    Bitmap currentBitmap = (((BitmapDrawable) currentWp).getBitmap());
                    bitmapLock = currentBitmap;
                }
            }
            try {
                if (bitmap != null) {
                    if (bitmapLock != null) {
                        // The lock screen is set only when the new bitmap differs from the current
                        // one or the current one could not be read; a null bitmap changes nothing.
                        if (!bitmap.sameAs(bitmapLock)) {
                            wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                        }
                    } else {
                        wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                    }
                }
            } catch (IOException e) {
                Log.e("SetWallpaperTask", "setWallpaperForScreen: Error at setting wallpaper to lock screen");
            }

        }
    }

    /**
     * Compares against the current wallpaper drawable so an identical image is not set again. From
     * Nougat on, the flag limits the change to the home screen; older versions use the plain
     * setter.
     */
    private void setHomeWallpaper(WallpaperManager wallpaperManager, Bitmap bitmap) {
        Bitmap bitmapHome = null;
        Drawable currentWp = wallpaperManager.getDrawable();
        if (currentWp != null) {
            Bitmap currentBitmap = (((BitmapDrawable) currentWp).getBitmap());
            bitmapHome = currentBitmap;
        }
        try {
            if (bitmap != null) {
                if (bitmapHome != null) {
                    if (!bitmap.sameAs(bitmapHome)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                        } else {
                            wallpaperManager.setBitmap(bitmap);
                        }
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                    } else {
                        wallpaperManager.setBitmap(bitmap);
                    }
                }
            }
        } catch (IOException e) {
            Log.e("SetWallpaperTask", "setWallpaperForScreen: Error at setting wallpaper");

        }
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        Bitmap bitmap = null;
        // Parameters by position: context, PrefManager, PermissionHelper, wallpaper id, type,
        // server-relative path, screen code.
        Context context = (Context) params[0];
        try {
            PrefManager prefManager = (PrefManager) params[1];
            PermissionHelper settings = (PermissionHelper) params[2];
            String wallpaperId = (String) params[3];
            String type = (String) params[4];
            String wallpaperPath = (String) params[5];
            String wallpaperUrl = Util.getServerUrl(context) + "/" + wallpaperPath;
            String screen = (String) params[6];
            // For example type "company" and id "42" give "company_42", cached as company_42.png.
            String fileName = type + "_" + wallpaperId;
            WallpaperManager wallpaperManager;
            wallpaperManager = WallpaperManager.getInstance(context);
            // "1" lock screen, "2" home screen, "3" both
            if ("1".equals(screen)) {
                // Lock screen wallpapers need Nougat, so on older versions code "1" does nothing
                // and code "3" sets only the home screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    bitmap = downloadWallpaper(prefManager, context, fileName, wallpaperUrl);
                    setLockScreenWallpaper(wallpaperManager, settings, bitmap);
                }
            } else if ("2".equals(screen)) {
                bitmap = downloadWallpaper(prefManager, context, fileName, wallpaperUrl);
                setHomeWallpaper(wallpaperManager, bitmap);

            } else if ("3".equals(screen)) {
                bitmap = downloadWallpaper(prefManager, context, fileName, wallpaperUrl);
                setHomeWallpaper(wallpaperManager, bitmap);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setLockScreenWallpaper(wallpaperManager, settings, bitmap);
                }
            }
        } catch (Exception e) {
            // Any failure, including a parameter of the wrong type, is reported, and the bitmap
            // obtained so far, possibly null, is returned.
            Util.reportException(e, context);
        }
        return bitmap;
    }
}
