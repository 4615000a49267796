// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.net.GlobalProxy (a device SDK,
// not served): keeps the global proxy set through it; null clears it. Returns 1 on success and -1
// for an unusable setting, as Knox does.
package com.samsung.android.knox.net;

public class GlobalProxy {
    public static final int ERROR_NONE = 1;
    public static final int ERROR_FAILED = -1;

    private ProxyProperties current;

    public synchronized int setGlobalProxy(ProxyProperties properties) {
        if (properties != null && !properties.isValid()) {
            return ERROR_FAILED;
        }
        current = properties;
        return ERROR_NONE;
    }

    public synchronized ProxyProperties getGlobalProxy() {
        return current;
    }
}
