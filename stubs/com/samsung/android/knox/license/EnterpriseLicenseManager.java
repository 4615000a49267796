// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.license.EnterpriseLicenseManager
// (the older enterprise licence, a device SDK, not served). There is no licence server here, so
// every activation is refused: the result broadcast reports "fail".
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

public class EnterpriseLicenseManager {
    public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.LICENSE_STATUS";
    public static final String EXTRA_LICENSE_STATUS = "com.samsung.android.knox.intent.extra.LICENSE_STATUS";
    public static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE";
    public static final int ERROR_INVALID_LICENSE = 201;

    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context.getApplicationContext());
    }

    public void activateLicense(String licenseKey) {
        activateLicense(licenseKey, context.getPackageName());
    }

    public void activateLicense(String licenseKey, String packageName) {
        Intent result = new Intent(ACTION_LICENSE_STATUS);
        result.setPackage(packageName);
        result.putExtra(EXTRA_LICENSE_STATUS, "fail");
        result.putExtra(EXTRA_LICENSE_ERROR_CODE, ERROR_INVALID_LICENSE);
        context.sendBroadcast(result);
    }
}
