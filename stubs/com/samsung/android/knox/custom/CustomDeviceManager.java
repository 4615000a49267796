// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.custom.CustomDeviceManager (a
// device SDK, not served).
package com.samsung.android.knox.custom;

public class CustomDeviceManager {
    private static CustomDeviceManager instance;
    private final SystemManager systemManager = new SystemManager();

    public static synchronized CustomDeviceManager getInstance() {
        if (instance == null) {
            instance = new CustomDeviceManager();
        }
        return instance;
    }

    public SystemManager getSystemManager() {
        return systemManager;
    }
}
