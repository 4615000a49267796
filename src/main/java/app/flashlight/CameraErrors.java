/*
 * Turns a camera access exception into log text using only its message.
 */
package app.flashlight;

import android.hardware.camera2.CameraAccessException;

public final class CameraErrors {

    public static String describe(CameraAccessException exception) {
        return exception.getMessage();
    }
}
