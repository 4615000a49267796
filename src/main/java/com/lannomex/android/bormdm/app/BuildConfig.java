package com.lannomex.android.bormdm.app;

/**
 * Build constants, as the Android build would generate them; ACRA's {@code @ReportsCrashes}
 * reads them through {@code buildConfigClass}.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.deskcenter.mobile";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "deskcenter";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    private BuildConfig() {
    }
}
