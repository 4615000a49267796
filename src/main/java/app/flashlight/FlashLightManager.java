/*
 * Cycles the flash torch through the legacy Camera API. enable sets torchOn and opens. Each
 * successful open posts a close 100 ms later, and each successful close posts an open 100 ms
 * later, so the torch alternates on and off while torchOn stays true. Opens go through mainHandler
 * and closes through delayHandler, both on the main looper. The camera and torchOn are static and
 * shared by all instances. TorchManagerApi23 overrides the open and close steps.
 */
package app.flashlight;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.lannomex.android.bormdm.app.AppLogger;

public class FlashLightManager {

    private static Camera camera;
    protected static boolean torchOn;
    protected final Context context;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected final Handler delayHandler = new Handler(Looper.getMainLooper());
    Runnable openRunnable = new Runnable() {
        @Override
        public void run() {
            openFlashLight();
        }
    };
    Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            closeFlashLight();
        }
    };

    public FlashLightManager(Context context) {
        this.context = context;
    }

    /**
     * Without a flash feature nothing is released, but an open is still rescheduled. If release
     * throws, the method returns before rescheduling, ending the cycle.
     */
    public void closeFlashLight() {
        try {
            delayHandler.removeCallbacks(closeRunnable);

            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            AppLogger.log("FlashLightManager", "Exception in closeFlashLight: " + e.getMessage());
            return;
        }

        if (torchOn) {
            mainHandler.postDelayed(openRunnable, 100);
        }
    }

    /**
     * Returns before touching the camera once torchOn is false, so an open still pending after
     * disable ends harmlessly. A failure to open returns before posting the close, which stops the
     * cycle.
     */
    public void openFlashLight() {
        try {
            mainHandler.removeCallbacks(openRunnable);

            if (!torchOn) {
                return;
            }

            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                camera = Camera.open();
                Camera.Parameters p = camera.getParameters();

                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(p);
                camera.startPreview();
            }
        } catch (Exception e) {
            AppLogger.log("FlashLightManager", "Exception in openFlashLight: " + e.getMessage());
            return;
        }

        if (torchOn) {
            delayHandler.postDelayed(closeRunnable, 100);
        }
    }

    public void enable() {
        //Have to set this variable firstly. This is responsible to operate delayHandler calls either open or close command
        torchOn = true;
        openFlashLight();
    }

    public void disable() {
        //Have to set this variable firstly. This is responsible to stop delayHandler calls
        torchOn = false;

        mainHandler.removeCallbacks(closeRunnable);
        delayHandler.removeCallbacks(openRunnable);
        closeFlashLight();
    }
}
