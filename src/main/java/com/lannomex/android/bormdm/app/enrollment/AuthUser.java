/*
 * Immutable record of an authenticated user: username, display name, first and last name and
 * Android Enterprise user id, set once and read through getters.
 */
package com.lannomex.android.bormdm.app.enrollment;

public class AuthUser {

    private final String androidEnterpriseUserId;
    private final String displayName;
    private final String firstName;
    private final String lastName;
    private final String username;

    /**
     * Arguments run username first and enterprise user id last, unlike the field order; all five
     * are Strings, so a swapped argument still compiles.
     */
    public AuthUser(String username, String display, String firstName, String lastName,
                    String androidEnterpriseUserId) {
        this.username = username;
        this.displayName = display;
        this.firstName = firstName;
        this.lastName = lastName;
        this.androidEnterpriseUserId = androidEnterpriseUserId;
    }

    public String getAndroidEnterpriseUserId() {
        return androidEnterpriseUserId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getUsername() {
        return username;
    }

}
