/*
 * Carries a single Android push id, set in the constructor and exposed by no getter.
 */
package com.lannomex.android.bormdm.app.enrollment;

import com.lannomex.android.bormdm.app.BaseRequest;

public class GcmRegIdUpdateRequest extends BaseRequest {
    private final String androidPushId;

    public GcmRegIdUpdateRequest(String androidPushId) {
        this.androidPushId = androidPushId;
    }

}
