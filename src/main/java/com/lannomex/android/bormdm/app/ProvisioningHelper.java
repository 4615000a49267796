package com.lannomex.android.bormdm.app;

import android.content.Context;
import android.content.Intent;

/**
 * The post-provisioning steps as ProvisioningSuccessActivity, FinalizeActivity and MdmDeviceAdmin
 * call them; the work itself is PostProvisioningTask's.
 */
public class ProvisioningHelper extends PostProvisioningTask {

    public ProvisioningHelper(Context context) {
        super(context);
    }

    /**
     * Runs the post-provisioning steps for a provisioning result; false for a missing intent or
     * when the steps already ran, so a repeated result is ignored.
     */
    public boolean isValidProvisioningIntent(Intent intent) {
        return intent != null && handlePostProvisioning(intent);
    }

    /** The screen provisioning leads to, or null when this app got no ownership. */
    public Intent getLaunchIntent(Intent intent) {
        return getPostProvisioningLaunchIntent(intent);
    }
}
