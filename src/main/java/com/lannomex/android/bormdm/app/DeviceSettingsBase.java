package com.lannomex.android.bormdm.app;

/**
 * Base settings with fixed answers; subclasses may override either method.
 */
public class DeviceSettingsBase {

    /**
     * Always returns the constant flavor name "deskcenter" here.
     */
    public String getFlavorName() {
        return "deskcenter";
    }

    /**
     * Reports disabled unless a subclass overrides this.
     */
    public boolean isEnabled() {
        return false;
    }

    /**
     * Test mode (the periodic checks run every minute) is on when these settings are enabled.
     */
    public boolean isTestMode() {
        return isEnabled();
    }
}
