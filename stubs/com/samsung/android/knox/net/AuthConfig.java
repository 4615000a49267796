// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.net.AuthConfig (a device SDK,
// not served): proxy credentials.
package com.samsung.android.knox.net;

public class AuthConfig {
    private final String username;
    private final String password;

    public AuthConfig(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
