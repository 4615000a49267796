/*
 * Carries an enterprise device id and whether it belongs to a secondary profile.
 */
package com.lannomex.android.bormdm.app.enrollment;

import com.lannomex.android.bormdm.app.BaseRequest;

public class GooglePlayDeviceIdUpdateRequest extends BaseRequest {

    private final String enterpriseDeviceId;
    private final boolean isSecondaryProfile;

    /**
     * The androidId argument is stored as enterpriseDeviceId.
     */
    public GooglePlayDeviceIdUpdateRequest(String androidId, boolean isSecondaryProfile) {
        this.enterpriseDeviceId = androidId;
        this.isSecondaryProfile = isSecondaryProfile;
    }
}
