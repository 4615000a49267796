// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.application.AppInfo (a device SDK, not served): keeps what is set through it.
package com.samsung.android.knox.application;

public class AppInfo {
}
