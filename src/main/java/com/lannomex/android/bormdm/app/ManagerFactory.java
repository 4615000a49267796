package com.lannomex.android.bormdm.app;

import android.content.Context;

import app.devicestate.DeviceStateReporter;

/**
 * The manager factory as part of the code names it: DeviceManagerFactory is the one
 * implementation and holds every factory method; getInstance hands it out.
 */
public abstract class ManagerFactory {
    protected ManagerFactory() {
    }

    public static DeviceManagerFactory getInstance() {
        return DeviceManagerFactory.getInstance();
    }

    /** The state reporter (device state, app and usage reports to the server). */
    public abstract DeviceStateReporter createAppManager(Context context);
}
