/*
 * Carries one token string, set at construction, with no getter.
 */
package com.lannomex.android.bormdm.app.enrollment;

import com.lannomex.android.bormdm.app.BaseRequest;

public class ResetPasswordTokenRequest extends BaseRequest {
    private final String token;

    public ResetPasswordTokenRequest(String token) {
        this.token = token;
    }
}
