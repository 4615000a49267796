// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.application.AppInfo (a device
// SDK, not served): one app with a usage figure (CPU %, data or memory).
package com.samsung.android.knox.application;

public class AppInfo {
    public String packageName;
    public double usage;

    public AppInfo() {
    }

    public AppInfo(String packageName, double usage) {
        this.packageName = packageName;
        this.usage = usage;
    }
}
