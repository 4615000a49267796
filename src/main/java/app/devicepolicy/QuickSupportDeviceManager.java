/*
 * Starts the screenshot listening service with the given parameters when isStart is true, or stops
 * it when isStart is false.
 */
package app.devicepolicy;

import android.content.Context;

import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.quicksupport.QuickSupportParams;
import com.lannomex.android.bormdm.app.quicksupport.ScreenshotListenService;

public class QuickSupportDeviceManager extends DeviceManagerHelper {
    public QuickSupportDeviceManager(Context context) {
        super(context);
    }

    @Override
    public void startScreenSharing(boolean isStart, QuickSupportParams params) throws NotSupportedException {
        if (isStart)
            ScreenshotListenService.startListening(context, params);
        else {
            ScreenshotListenService.stopListening(context);
        }
    }
}
