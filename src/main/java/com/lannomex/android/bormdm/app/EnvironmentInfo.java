package com.lannomex.android.bormdm.app;

/**
 * Tells whether this is a development build, where network traffic may be inspected (Stetho).
 */
public class EnvironmentInfo extends DeviceSettingsBase {

    @Override
    public boolean isEnabled() {
        return BuildConfig.DEBUG;
    }
}
