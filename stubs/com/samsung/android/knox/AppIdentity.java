// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.AppIdentity (a device SDK,
// not served): an app named by package and signature.
package com.samsung.android.knox;

public class AppIdentity {
    private String packageName;
    private String signature;

    public AppIdentity() {
    }

    public AppIdentity(String packageName, String signature) {
        this.packageName = packageName;
        this.signature = signature;
    }

    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
}
