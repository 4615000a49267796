package com.lannomex.android.bormdm.app.enrollment;

import com.lannomex.android.bormdm.app.BaseRequest;

/**
 * Sends the device's access key to the server.
 */
public class AccessKeyUpdateRequest extends BaseRequest {
    private final String accessKey;

    public AccessKeyUpdateRequest(String accessKey) {
        this.accessKey = accessKey;
    }
}
