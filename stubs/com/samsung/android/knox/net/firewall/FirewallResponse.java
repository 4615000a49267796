// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.net.firewall.FirewallResponse
// (a device SDK, not served).
package com.samsung.android.knox.net.firewall;

public class FirewallResponse {
    public enum Result { SUCCESS, FAILED, NO_CHANGES }

    private final Result result;
    private final String message;

    public FirewallResponse(Result result, String message) {
        this.result = result;
        this.message = message;
    }

    public Result getResult() { return result; }
    public String getMessage() { return message; }
}
