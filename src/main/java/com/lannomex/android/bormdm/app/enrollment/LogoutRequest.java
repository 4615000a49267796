/*
 * Carries only the device UDID, fixed at construction and read through getUDID.
 */
package com.lannomex.android.bormdm.app.enrollment;

import com.lannomex.android.bormdm.app.BaseRequest;

public class LogoutRequest extends BaseRequest {
    private final String UDID;

    public LogoutRequest(String UDID) {
        this.UDID = UDID;
    }

    public String getUDID() {
        return UDID;
    }
}
