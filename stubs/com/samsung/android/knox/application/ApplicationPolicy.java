// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.application.ApplicationPolicy (a device SDK, not served): keeps what is set through it.
package com.samsung.android.knox.application;

public class ApplicationPolicy {
}
