/*
 * Adds an Android 12 override that switches USB data signaling through the device policy manager
 * when the device reports it can be turned off.
 */
package app.devicepolicy;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.lannomex.android.bormdm.app.Util;

@TargetApi(Build.VERSION_CODES.S)
public class UsbDataSignalingDeviceManager extends Api30FactoryResetPolicy {
    public UsbDataSignalingDeviceManager(Context context) {
        super(context);
    }

    @Override
    public boolean setCopyPasteDisabled(boolean isEnable, Util.InstanceType instanceType) {
        if (canUsbDataSignalingBeDisabled()) {
            // isEnable is passed straight through, so true enables signaling. When the device
            // cannot disable it, nothing changes and false is returned.
            devicePolicyManager.setUsbDataSignalingEnabled(isEnable);
            return true;
        }
        return false;
    }

    private boolean canUsbDataSignalingBeDisabled() {
        return devicePolicyManager.canUsbDataSignalingBeDisabled();
    }
}
