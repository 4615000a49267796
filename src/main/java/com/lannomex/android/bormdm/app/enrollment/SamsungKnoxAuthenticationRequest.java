/*
 * Identifies a device by IMEI and serial number and carries a flag asking for an Android
 * Enterprise user token; all three are final.
 */
package com.lannomex.android.bormdm.app.enrollment;

import com.lannomex.android.bormdm.app.BaseRequest;

public class SamsungKnoxAuthenticationRequest extends BaseRequest {
    private final String IMEI;
    private final String serialNumber;
    private final boolean returnAndroidEnterpriseUserToken;



    /**
     * The flag has no getter; only IMEI and serial number are read back.
     */
    public SamsungKnoxAuthenticationRequest(String IMEI, String serialNumber, boolean returnAndroidEnterpriseUserToken) {
        this.IMEI = IMEI;
        this.serialNumber = serialNumber;
        this.returnAndroidEnterpriseUserToken = returnAndroidEnterpriseUserToken;
    }

    public String getIMEI() {
        return IMEI;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
