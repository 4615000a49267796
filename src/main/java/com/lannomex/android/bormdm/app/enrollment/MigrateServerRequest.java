/*
 * Carries one cause string, set at construction, with no getter.
 */
package com.lannomex.android.bormdm.app.enrollment;

import com.lannomex.android.bormdm.app.BaseRequest;

public class MigrateServerRequest extends BaseRequest {

    private final String cause;
    public MigrateServerRequest(String cause) {
        this.cause = cause;
    }
}
