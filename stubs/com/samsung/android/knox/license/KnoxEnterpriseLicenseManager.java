// Stand-in for the Samsung Knox SDK licence manager (a device SDK, not served). There is no
// licence server here, so every activation is refused: the result broadcast reports failure and
// no licence is ever held.
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

public class KnoxEnterpriseLicenseManager {
    public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    public static final String EXTRA_LICENSE_STATUS = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS";
    public static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE";
    public static final String EXTRA_LICENSE_RESULT_TYPE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE";
    public static final int ERROR_NONE = 0;
    public static final int ERROR_INVALID_LICENSE = 201;
    public static final int LICENSE_RESULT_TYPE_ACTIVATION = 800;

    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context.getApplicationContext());
    }

    /** Refuses: broadcasts a failed activation result for this package. */
    public void activateLicense(String licenseKey) {
        activateLicense(licenseKey, context.getPackageName());
    }

    public void activateLicense(String licenseKey, String packageName) {
        Intent result = new Intent(ACTION_LICENSE_STATUS);
        result.setPackage(packageName);
        result.putExtra(EXTRA_LICENSE_STATUS, "fail");
        result.putExtra(EXTRA_LICENSE_ERROR_CODE, ERROR_INVALID_LICENSE);
        result.putExtra(EXTRA_LICENSE_RESULT_TYPE, LICENSE_RESULT_TYPE_ACTIVATION);
        context.sendBroadcast(result);
    }
}
