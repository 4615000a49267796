/*
 * Carries a username, device UDID, a code and a flag asking for an Android Enterprise user token;
 * all fields are final.
 */
package com.lannomex.android.bormdm.app.enrollment;

import com.lannomex.android.bormdm.app.BaseRequest;

public class QrCodeAuthenticationRequest extends BaseRequest {
    private final String UDID;
    private final String username;
    private final boolean returnAndroidEnterpriseUserToken;
    private final String code;


    /**
     * Only UDID and username have getters; the code and the flag are not read back here.
     */
    public QrCodeAuthenticationRequest(String username, String UDID, boolean returnAndroidEnterpriseUserToken, String code) {
        this.username = username;
        this.UDID = UDID;
        this.code = code;
        this.returnAndroidEnterpriseUserToken = returnAndroidEnterpriseUserToken;
    }

    public String getUDID() {
        return UDID;
    }

    public String getUsername() {
        return username;
    }
}
