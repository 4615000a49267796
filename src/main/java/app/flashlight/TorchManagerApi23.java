/*
 * Runs the same open and close cycle as FlashLightManager, but switches the torch with
 * CameraManager.setTorchMode instead of holding a Camera object. It targets API 23 and above, as
 * TargetApi marks. Both steps use the first id from getCameraIdList.
 */
package app.flashlight;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import com.lannomex.android.bormdm.app.AppLogger;

@TargetApi(Build.VERSION_CODES.M)
public class TorchManagerApi23 extends FlashLightManager {
    private CameraManager cameraManager;

    public TorchManagerApi23(Context context) {
        super(context);

        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public void closeFlashLight() {
        try {
            delayHandler.removeCallbacks(closeRunnable);

            // An empty id list throws an index exception, which the generic handler logs before
            // returning.
            String cameraId = cameraManager.getCameraIdList()[0]; // Plug in the first cameraID.

            cameraManager.setTorchMode(cameraId, false);
        } catch (CameraAccessException cameraException) {
            AppLogger.error("FlashLightManagerMt22", "CameraAccessException in openFlashLight: " + CameraErrors.describe(cameraException));
            return;
        } catch (Exception ex) {
            AppLogger.error("FlashLightManagerMt22", "Exception in openFlashLight: " + ex.getMessage());
            return;
        }

        // A failed close returns before reaching here, so the cycle stops until enable is called
        // again.
        if (torchOn) {
            mainHandler.postDelayed(openRunnable, 100);
        }
    }

    @Override
    public void openFlashLight() {
        try {
            mainHandler.removeCallbacks(openRunnable);

            if (!torchOn) {
                return;
            }

            String cameraId = cameraManager.getCameraIdList()[0]; // Plug in the first cameraID.

            cameraManager.setTorchMode(cameraId, true);
        } catch (CameraAccessException cameraException) {
            AppLogger.error("FlashLightManagerMt22", "CameraAccessException in openFlashLight: " + CameraErrors.describe(cameraException));
        } catch (Exception ex) {
            AppLogger.error("FlashLightManagerMt22", "Exception in openFlashLight: " + ex.getMessage());
        }

        // Unlike the close step, a failure above does not return, so the close is still posted and
        // the cycle continues.
        if (torchOn) {
            delayHandler.postDelayed(closeRunnable, 100);
        }
    }
}
