package com.lannomex.android.bormdm.app.management.alririo;

import com.lannomex.android.bormdm.app.JsonModel;

/**
 * Request body that reports the device as rooted, with the reason the root check found.
 */
public class AlriRioRequest extends JsonModel {

    private final String status = "rooted";
    private final String reason;

    public AlriRioRequest(String reason) {
        this.reason = reason;
    }
}
