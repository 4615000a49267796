/*
 * Immutable result of authentication, bundling the AuthUser, a token, a no-user token, an Android
 * Enterprise user token and user id, and an agreement's id, path and name, each readable through
 * its own getter.
 */
package com.lannomex.android.bormdm.app.enrollment;

public class AuthenticationResult {
    private final AuthUser user;
    private final String token;
    private final String androidEnterpriseUserToken;
    private final String noUserToken;
    private final String androidEnterpriseUserId;
    private final String agreementName;
    private final String agreementPath;
    private final String agreementId;

    /**
     * Parameter order differs from field order: noToken comes before androidEnterpriseUserToken,
     * and the agreement values arrive as id, path, name while the fields list name, path, id;
     * callers must follow the parameter list, since all are Strings and a swap would compile.
     */
    public AuthenticationResult(AuthUser user, String token, String noToken, String androidEnterpriseUserToken,
                                String androidEnterpriseUserId, String agreementId,
                                String agreementPath, String agreementName) {
        this.user = user;
        this.token = token;
        this.noUserToken = noToken;
        this.androidEnterpriseUserToken = androidEnterpriseUserToken;
        this.androidEnterpriseUserId = androidEnterpriseUserId;
        this.agreementId = agreementId;
        this.agreementPath = agreementPath;
        this.agreementName = agreementName;

    }

    public String getAgreementId() {
        return agreementId;
    }

    public String getAgreementName() {
        return agreementName;
    }

    public String getAgreementPath() {
        return agreementPath;
    }

    public String getAndroidEnterpriseUserId() {
        return androidEnterpriseUserId;
    }

    public String getAndroidEnterpriseUserToken() {
        return androidEnterpriseUserToken;
    }

    public String getNoUserToken() {
        return noUserToken;
    }

    public String getToken() {
        return token;
    }

    public AuthUser getUser() {
        return user;
    }
}
