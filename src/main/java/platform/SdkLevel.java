package platform;

import android.os.Build;

/**
 * Answers which Android release the device runs.
 */
public final class SdkLevel {

    private SdkLevel() {
    }

    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
