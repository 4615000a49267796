/*
 * Holds the outcome of adding a work account: enterprise user id, device UDID and success flag,
 * all set in the constructor, with no getters.
 */
package com.lannomex.android.bormdm.app.enrollment;

import com.lannomex.android.bormdm.app.BaseRequest;

public class AndroidEnterpriseWorkAccountAddResult extends BaseRequest {
    private final String enterpriseUserId;
    private final String UDID;
    private boolean isSuccess;

    public AndroidEnterpriseWorkAccountAddResult(String enterpriseUserId, String udid, boolean success) {
        this.enterpriseUserId = enterpriseUserId;
        UDID = udid;
        isSuccess = success;
    }
}
