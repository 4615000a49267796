package com.lannomex.android.bormdm.app.quicksupport;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;

import com.lannomex.android.bormdm.app.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Quick support where the screen cannot be mirrored (before API 21): the user takes screenshots
 * and this service picks up each new file in the screenshots folder for the session.
 */
public class ScreenshotListenService extends Service {
    public static final String EXTRA_PARAMS = "com.lannomex.android.bormdm.app.quick_support_service_params";
    private static final String TAG = "ScreenshotListenService";

    private static final List<String> screenshots = new ArrayList<>();
    private static volatile QuickSupportParams params;

    private FileObserver observer;

    public static void startListening(Context context, QuickSupportParams quickSupportParams) {
        Intent intent = new Intent(context, ScreenshotListenService.class);
        intent.putExtra(EXTRA_PARAMS, quickSupportParams);
        context.startService(intent);
    }

    public static void stopListening(Context context) {
        context.stopService(new Intent(context, ScreenshotListenService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_PARAMS)) {
            params = (QuickSupportParams) intent.getSerializableExtra(EXTRA_PARAMS);
        }
        if (observer == null) {
            synchronized (screenshots) {
                screenshots.clear();
            }
            final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
            observer = new FileObserver(folder.getPath(), FileObserver.CLOSE_WRITE) {
                @Override
                public void onEvent(int event, String path) {
                    if (path != null) {
                        synchronized (screenshots) {
                            screenshots.add(new File(folder, path).getPath());
                        }
                        AppLogger.debug(TAG, "Screenshot taken: " + path);
                    }
                }
            };
            observer.startWatching();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (observer != null) {
            observer.stopWatching();
        }
        params = null;
        super.onDestroy();
    }

    /** The screenshots taken during the session, oldest first. */
    public static List<String> getScreenshots() {
        synchronized (screenshots) {
            return new ArrayList<>(screenshots);
        }
    }

    public static QuickSupportParams getSessionParams() {
        return params;
    }
}
