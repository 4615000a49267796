// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy (a device SDK, not served): keeps what is set through it.
package com.samsung.android.knox.devicesecurity;

public class DeviceSecurityPolicy {
}
