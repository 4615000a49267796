/*
 * Carries login credentials (username and password), the device UDID, a code and two flags asking
 * for an Android Enterprise user token, one of them for the secondary user; every field is final.
 */
package com.lannomex.android.bormdm.app.enrollment;

import com.lannomex.android.bormdm.app.BaseRequest;

public class AuthenticationRequest extends BaseRequest {
    private final String UDID;
    private final String code;
    private final String username;
    private final String password;
    private final boolean returnAndroidEnterpriseUserToken;
    private final boolean returnAndroidEnterpriseUserTokenForSecondaryUser;

    /**
     * Only password, UDID and username have getters; the code and both flags are set here and
     * never read back within this class.
     */
    public AuthenticationRequest(String username, String password, String UDID, String code,
            boolean returnAndroidEnterpriseUserToken, boolean returnAndroidEnterpriseUserTokenForSecondaryUser) {
        this.username = username;
        this.password = password;
        this.UDID = UDID;
        this.code = code;
        this.returnAndroidEnterpriseUserToken = returnAndroidEnterpriseUserToken;
        this.returnAndroidEnterpriseUserTokenForSecondaryUser = returnAndroidEnterpriseUserTokenForSecondaryUser;
    }

    public String getPassword() {
        return password;
    }

    public String getUDID() {
        return UDID;
    }

    public String getUsername() {
        return username;
    }
}
