package com.lannomex.android.bormdm.app.enrollment;

/**
 * Reply of /androidEnterprise/userToken: the token that adds the managed Google Play account and
 * the Android Enterprise user it belongs to.
 */
public class AndroidEnterpriseTokenResult {
    private final String token;
    private final String userId;

    public AndroidEnterpriseTokenResult(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
