package devicepolicy;

import android.content.Context;

import app.devicepolicy.Api30DevicePolicy;

/**
 * The device manager for an organization-owned work profile on a Samsung Knox device: the
 * profile's restrictions go through the DevicePolicyManager as on other devices (Api30DevicePolicy);
 * Knox adds nothing a profile owner may use there.
 */
public class ManagedDeviceManager extends Api30DevicePolicy {

    public ManagedDeviceManager(Context context) {
        super(context);
    }
}
