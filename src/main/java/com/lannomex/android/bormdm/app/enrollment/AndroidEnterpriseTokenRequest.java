/*
 * Carries a username and device UDID for a request that extends BaseRequest; both are fixed at
 * construction and exposed only through the two getters.
 */
package com.lannomex.android.bormdm.app.enrollment;

import com.lannomex.android.bormdm.app.BaseRequest;

public class AndroidEnterpriseTokenRequest extends BaseRequest {
    private final String UDID;
    private final String username;

    public AndroidEnterpriseTokenRequest(String username, String UDID) {
        this.username = username;
        this.UDID = UDID;
    }

    public String getUDID() {
        return UDID;
    }

    public String getUsername() {
        return username;
    }
}
